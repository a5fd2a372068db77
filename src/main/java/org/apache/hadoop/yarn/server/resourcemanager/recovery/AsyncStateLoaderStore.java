package org.apache.hadoop.yarn.server.resourcemanager.recovery;

import java.util.List;

import org.apache.hadoop.yarn.event.Dispatcher;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.RMStateStore.RMState;

/**
 * Interface for providing asynchronous loading of state store.
 * The store which implements this interface will be called in an
 * async way for loading the completed apps. In case the store
 * doesn't implement this interface, the loadState() API of RMStateStore
 * is called instead.
 */
public interface AsyncStateLoaderStore {
  /**
   * Load incomplete apps.
   */
  public RMState loadIncompleteApps() throws Exception;
  
  /**
   * Apps list to be loaded from the store
   */
  public List<String> getAppsList() throws Exception;
  
  /**
   * Loads the given app ids into completeRMState. It is called from several pool threads at once,
   * each with its own list and RMState but the same dispatcher.
   */
  public void loadFinishedAppsAsync(RMState completeRMState, 
      List<String> appsToLoad,
      Dispatcher dispatcher) throws Exception;
  
  /**
   * is asynchronous store loading possible..
   */
  public boolean canLoadAsynchronously();
}
