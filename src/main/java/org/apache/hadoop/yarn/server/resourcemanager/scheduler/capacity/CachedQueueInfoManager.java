/*
 * Caches non-recursive queue info by queue name, wrapping each scheduler answer in a
 * StaticQueueInfo. Requests that ask for child queues or recursion skip the cache and go straight
 * to the scheduler. init must set the scheduler before any lookup, because the loader calls it
 * lazily. clearCache drops all entries.
 */
package org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.thirdparty.com.google.common.cache.CacheBuilder;
import org.apache.hadoop.thirdparty.com.google.common.cache.CacheLoader;
import org.apache.hadoop.thirdparty.com.google.common.cache.LoadingCache;
import org.apache.hadoop.yarn.api.records.QueueInfo;
import org.apache.hadoop.yarn.api.records.impl.StaticQueueInfo;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.YarnScheduler;

public class CachedQueueInfoManager{
  private static final Log LOG = LogFactory.getLog(CachedQueueInfoManager.class);
  private YarnScheduler scheduler;
  public void init(YarnScheduler scheduler){
    this.scheduler = scheduler;
  }

  CacheLoader<String, QueueInfo> loader = new CacheLoader<String, QueueInfo>(){
    @Override
    public QueueInfo load(String queueName) throws IOException {
      QueueInfo queueInfo = scheduler.getQueueInfo(queueName, false, false);
      return new StaticQueueInfo(queueInfo);
    }
  };

  /**
   * No size bound or expiry is set, so entries stay until clearCache; concurrencyLevel only sizes
   * the cache's internal segments.
   */
  LoadingCache<String, QueueInfo> cache = CacheBuilder.newBuilder().concurrencyLevel(100).build(loader);

  public QueueInfo getQueueInfo(String queueName, boolean includeChildQueues, boolean recursive) throws IOException {
    if (includeChildQueues || recursive)
      return scheduler.getQueueInfo(queueName, includeChildQueues, recursive);

    try {
      return cache.get(queueName);
    } catch (ExecutionException e) {
      LOG.warn("Exception in cache query ", e);
      return scheduler.getQueueInfo(queueName, false, false);
    }
  }

  public void clearCache(){
    cache.invalidateAll();
    cache.cleanUp();
  }

}
