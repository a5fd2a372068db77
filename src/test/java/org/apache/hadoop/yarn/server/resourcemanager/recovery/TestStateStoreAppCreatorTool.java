/*
 * Runs StateStoreAppCreatorTool against a file-system state store in a temporary folder, then
 * reloads that store to check what the tool wrote. It expects two finished applications and one
 * accepted application, each with exactly one attempt.
 */
package org.apache.hadoop.yarn.server.resourcemanager.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.records.ApplicationAttemptStateData;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.records.ApplicationStateData;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppState;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt.RMAppAttemptState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestStateStoreAppCreatorTool {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void testWritesFinishedAndAcceptedApps() throws Exception {
    // The store URI reaches the tool as a -D property and is set again on the reading side, so
    // both open the same directory.
    String uri = new File(folder.getRoot(), "store").toURI().toString();
    StateStoreAppCreatorTool.main(new String[] {
        "-D" + YarnConfiguration.FS_RM_STATE_STORE_URI + "=" + uri,
        "finishedApps=2", "acceptedApps=1"});

    YarnConfiguration conf = new YarnConfiguration();
    conf.set(YarnConfiguration.FS_RM_STATE_STORE_URI, uri);
    FileSystemRMStateStore store = new FileSystemRMStateStore();
    store.init(conf);
    store.start();
    try {
      RMStateStore.RMState state = store.loadState();
      assertEquals(3, state.getApplicationState().size());
      int finished = 0;
      for (ApplicationStateData app : state.getApplicationState().values()) {
        assertEquals(1, app.attempts.size());
        ApplicationAttemptStateData attempt =
            app.attempts.values().iterator().next();
        // Every attempt carries the same usage figures, whatever state its application is in.
        assertEquals(54189, attempt.getMemorySeconds());
        assertEquals(32, attempt.getVcoreSeconds());
        // A null state marks the accepted application: it has no finish time and its attempt has
        // no state yet.
        if (app.getState() == null) {
          assertEquals(0, app.getFinishTime());
          assertNull(attempt.getState());
        } else {
          finished++;
          assertEquals(RMAppState.FINISHED, app.getState());
          // Finished applications end exactly 100 after their submit time.
          assertEquals(app.getSubmitTime() + 100, app.getFinishTime());
          assertEquals(RMAppAttemptState.FINISHED, attempt.getState());
        }
      }
      // Two finished out of three leaves exactly one accepted.
      assertEquals(2, finished);
    } finally {
      store.stop();
    }
  }
}
