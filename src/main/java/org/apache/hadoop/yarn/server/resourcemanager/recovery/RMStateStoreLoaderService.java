/*
 * Chooses between a blocking full load of the RM state store and a split load. When async loading
 * is enabled and the store supports it, load() fetches the incomplete apps synchronously and
 * returns them. It then starts a background thread that lists all stored apps, drops those already
 * loaded, and spreads the rest over a bounded pool of AsynLoaderCallable tasks. Those tasks
 * deliver events through a private AsyncDispatcher wired to the RMAppManager. The context's
 * recovery-completed flag is cleared before the split load and set again when the background try
 * block exits.
 */
package org.apache.hadoop.yarn.server.resourcemanager.recovery;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.event.AsyncDispatcher;
import org.apache.hadoop.yarn.server.resourcemanager.RMAppManager;
import org.apache.hadoop.yarn.server.resourcemanager.RMAppManagerEventType;
import org.apache.hadoop.yarn.server.resourcemanager.RMContextImpl;
import org.apache.hadoop.yarn.server.resourcemanager.RMFatalEvent;
import org.apache.hadoop.yarn.server.resourcemanager.RMFatalEventType;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.RMStateStore.RMState;

/**
 * Loads RM state store in normal or async way based on how the store is implemented
 *
 */
public class RMStateStoreLoaderService {
  
  public static final Log LOG = LogFactory.getLog(RMStateStoreLoaderService.class);

  /**
   * Loads the state store in normal or async way based on how the store is implemented
   */
  public static RMState load(final Configuration conf, 
      RMStateStore rmStore, final RMAppManager rmAppManager, 
      final RMContextImpl rmContext) throws Exception {
    // Async mode needs all three conditions: this flag (default false), a store implementing
    // AsyncStateLoaderStore, and that store reporting it can load asynchronously; otherwise the
    // plain loadState() path runs and returns the whole state.
    boolean zkFetchAppsAsync = conf.getBoolean("yarn.resourcemanager.state-store.async.load", 
        false);
    RMState loadedApps = null;
    /**
     * In async mode only the incomplete apps are loaded here in a blocking
     * call; the remaining apps are loaded afterwards in a background thread.
     */
    if(zkFetchAppsAsync && rmStore instanceof AsyncStateLoaderStore && 
        ((AsyncStateLoaderStore)rmStore).canLoadAsynchronously()) {
      // Cleared before any loading starts, so the context reports recovery as incomplete until the
      // background thread's finally block sets it back to true.
      rmContext.setRMAppsRecoveryCompleted(false);
      LOG.info("Async loading for RM apps will be attempted, loading incomplete apps first");
      AsyncStateLoaderStore store = (AsyncStateLoaderStore) rmStore;
      loadedApps = store.loadIncompleteApps();
      LOG.info("Async loading for RM apps will be attempted, loading incomplete apps finished");
      final RMState completeRMState = new RMState();
      loadRemainingAppsInAsyncThread(conf, store, loadedApps,
          completeRMState, rmAppManager, rmContext);
      
    } else {
      loadedApps = rmStore.loadState();
    }
    return loadedApps;
    
  }

  private static void loadRemainingAppsInAsyncThread(final Configuration conf, 
      final AsyncStateLoaderStore store,
      final RMState loadIncompleteApps, 
      final RMState completeRMState, final RMAppManager rmAppManager,
      final RMContextImpl rmContext) {
    
    Thread thread = new Thread("Async state store loader") {
      @Override
      public void run() {
        int asyncNoOfThreads = getNumOfAsyncTreads(conf);
        // Keys of the apps already returned by load(); their string forms are removed from the
        // store's list below, so getAppsList must name apps in ApplicationId.toString() form for
        // the removal to match.
        Set<ApplicationId> listOfApps = loadIncompleteApps.appState.keySet();
        
        /**
         * Create simple thread factory to name threads used here.
         */
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat(
                "Async-StoreLoader-thread-%d").build();
        ExecutorService executor = Executors.newFixedThreadPool(
           asyncNoOfThreads, namedThreadFactory);
        AsyncDispatcher dispatcher = new AsyncDispatcher();
        
        try {
          dispatcher.setThreadName("Incomplete apps recovery async dispatcher");
          dispatcher.init(conf);
          // Events the store sends through this dispatcher reach the RMAppManager; registration
          // and start happen before any callable is submitted.
          dispatcher.register(RMAppManagerEventType.class, rmAppManager);
          //Drain events if RM get stop.
          dispatcher.setDrainEventsOnStop();
          dispatcher.start();
          List<String> appsList = store.getAppsList();
          // Nothing stored: returning here still runs the finally block, so the pool and
          // dispatcher are shut down and the recovery flag becomes true.
          if(appsList.size() < 1)
          {
            return;
          }
            
          /**
           * Remove the Apps which are already fetched that is all apps matching the
           * loadIncompleteApps should be removed
           */
          for (Iterator<ApplicationId> iterator = listOfApps.iterator(); iterator.hasNext();) {
            ApplicationId applicationId = iterator.next();
            appsList.remove(applicationId.toString());
          }
          
          if(appsList.size() < 1) {
            return;
          }
          /**
           * Get the number of apps in each thread based on the count of threads.
           */
          int numAppsInEachSplit = appsList.size() / asyncNoOfThreads +
              ((appsList.size() % asyncNoOfThreads != 0)?1:0);
          final Iterable<List<String>> partitions = Iterables.partition(
              appsList, numAppsInEachSplit);
          Iterator<List<String>> iterator = partitions.iterator();
          List<Future<RMState>> futureList = new ArrayList<Future<RMState>>();
          while (iterator.hasNext()) {
            List<String> listOfAppsToLoad = iterator.next();
            AsynLoaderCallable asynLoaderCallable = new AsynLoaderCallable(
                store, listOfAppsToLoad, dispatcher);
            Future<RMState> future = executor.submit(asynLoaderCallable);
            futureList.add(future);
          }

          // Waits on each task in submission order; a failed task's exception comes out of get()
          // wrapped in an ExecutionException and jumps to the catch, leaving later futures
          // unwaited.
          for (Iterator<Future<RMState>> iterator2 = futureList.iterator();
              iterator2.hasNext();) {
            Future<RMState> future = iterator2.next();
            future.get();
          }
        } catch (Exception e) {
          LOG.error("Error in Async Loader Thread for completed apps", e);
          // A load failure is raised on the RM's main dispatcher as a fatal state-store event, not
          // just logged.
          rmContext.getDispatcher().getEventHandler().handle(
              new RMFatalEvent(RMFatalEventType.STATE_STORE_OP_FAILED, e));
          return;
        } finally {
          // Runs on every exit from the try, including both early returns and the failure path, so
          // the recovery flag is set true each time; shutdown() lets already submitted tasks run
          // but accepts no new ones.
          executor.shutdown();
          dispatcher.stop();
          LOG.info("Async loading for RM completed apps finished");
          rmContext.setRMAppsRecoveryCompleted(true);
        }
      }
    };
    LOG.info("Async loading for RM completed apps starting");
    thread.start();
  }
  
 
  
  /**
   * Return thread count.
   * 
   * @param conf
   *          Configuration object
   * @return number of threads
   */
  public static int getNumOfAsyncTreads(Configuration conf) {
    // Clamps the configured pool size, default 1, into the range 1 to 5; for example 0 becomes 1
    // and 8 becomes 5.
    int noOfThreads = conf.getInt("yarn.resourcemanager.zk-state-store.num-fetch-threads",
        1);
    if (noOfThreads < 1) {
      LOG.info("Async loading thread count lesser than lower threshold 1 : "
          + "resetting to 1");
      noOfThreads = 1;
    } else if (noOfThreads > 5) {
      LOG.info("Async loading thread count higher than upper threshold 5 : "
          + "resetting to 5");
      noOfThreads = 5;
    }
    return noOfThreads;
  }
  
}
