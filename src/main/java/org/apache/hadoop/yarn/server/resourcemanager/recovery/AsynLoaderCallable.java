/*
 * Wraps the store load of one batch of finished apps as an executor task: call() hands the batch
 * and the shared dispatcher to the store, logs the outcome, and rethrows any failure so that the
 * submitter's Future.get() surfaces it.
 */
package org.apache.hadoop.yarn.server.resourcemanager.recovery;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.yarn.event.Dispatcher;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.RMStateStore.RMState;

/**
 * Callable that loads the given list of apps from the store.
 *
 */
class AsynLoaderCallable implements Callable<RMState>{
  
  public static final Log LOG = LogFactory.getLog(AsynLoaderCallable.class);
  AsyncStateLoaderStore store;
  List<String> listOfAppsToLoad;
  Dispatcher dispatcher;
  
  
  public AsynLoaderCallable(AsyncStateLoaderStore store,
      List<String> listOfAppsToLoad, Dispatcher dispatcher) {
    this.store = store;
    this.listOfAppsToLoad = listOfAppsToLoad;
    this.dispatcher = dispatcher;
  }

  @Override
  public RMState call() throws Exception {
    // A fresh RMState for each call, so batches running in parallel never write into one state
    // object; RMStateStoreLoaderService only waits on the Future and ignores this returned value.
    RMState completeRMState = new RMState();
    try {
      store.loadFinishedAppsAsync(completeRMState, listOfAppsToLoad, dispatcher);
      LOG.info("Async loading for RM apps completed");
    } catch (Exception e) {
      LOG.error("Error recovering applications in async thread", e);
      throw e;
    }
    return completeRMState;
  }

}
