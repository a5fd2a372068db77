/*
 * Tests RMStateStoreLoaderService.load against a ZooKeeper-backed state store with asynchronous
 * loading switched on. Each test writes applications through one store, then builds a fresh tester
 * and store on the same working znode, as a restarted resource manager would, and loads from that
 * second store. The nested tester hands its own ZooKeeper client to the store it builds, so tester
 * and store see the same znodes. The store must be built only after that client is set.
 */
package org.apache.hadoop.yarn.server.resourcemanager.recovery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.records.Version;
import org.apache.hadoop.yarn.server.records.impl.pb.VersionPBImpl;
import org.apache.hadoop.yarn.server.resourcemanager.RMAppManager;
import org.apache.hadoop.yarn.server.resourcemanager.RMAppManagerEvent;
import org.apache.hadoop.yarn.server.resourcemanager.RMAppManagerEventType;
import org.apache.hadoop.yarn.server.resourcemanager.RMContextImpl;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.records.ApplicationStateData;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMApp;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppState;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class TestRMStateStoreLoaderService extends RMStateStoreTestBase {

  public static final Log LOG = LogFactory.getLog(TestRMStateStoreLoaderService.class);

  /**
   * Supplies ZooKeeper-backed stores to the tests and inspects their znodes through the same
   * client the store uses; each call to getRMStateStore replaces both client and store.
   */
  class TestZKRMStateStoreTester implements RMStateStoreHelper {

    ZooKeeper client;
    TestZKRMStateStoreInternal store;
    String workingZnode = "/TestZKRMStateStoreTester/rmstore";

    class TestZKRMStateStoreInternal extends ZKRMStateStore {

      public TestZKRMStateStoreInternal(Configuration conf, String workingZnode)
          throws Exception {
        init(conf);
        start();
        // Confirms that the parent path from the configuration became the store's working path,
        // which getAppNode relies on when it builds paths from the tester's own field.
        Assert.assertTrue(znodeWorkingPath.equals(workingZnode));
      }

      @Override
      public ZooKeeper getNewZooKeeper() throws IOException {
        // Returns the tester's client instead of opening a new connection, so the tester's checks
        // and the store's writes go through the same ZooKeeper object.
        return TestZKRMStateStoreTester.this.client;
      }

      public String getVersionNode() {
        return znodeWorkingPath + "/" + ROOT_ZNODE_NAME + "/" + VERSION_NODE;
      }

      @Override
      public Version getCurrentVersion() {
        return CURRENT_VERSION_INFO;
      }

      public String getAppNode(String appId) {
        return TestZKRMStateStoreTester.this.workingZnode + "/" + ROOT_ZNODE_NAME
            + "/" + RM_APP_ROOT + "/" + appId;
      }
    }

    @Override
    public RMStateStore getRMStateStore() throws Exception {
      return getRMStateStore(null);
    }

    public RMStateStore getRMStateStore(ZooKeeper zk) throws Exception {
      YarnConfiguration conf = new YarnConfiguration();
      // Switches on asynchronous loading, which the second test depends on to receive the
      // APP_ASYNC_RECOVERED event.
      conf.set("yarn.resourcemanager.state-store.async.load", "true");
      conf.set(YarnConfiguration.RM_ZK_ADDRESS, hostPort);
      conf.set(YarnConfiguration.ZK_RM_STATE_STORE_PARENT_PATH, workingZnode);
      // A null argument opens a new client via createClient. Either way the client is set before
      // the store is built, because the store's constructor already calls start() and the store's
      // getNewZooKeeper returns this field.
      if(null == zk) {
        this.client = createClient();
      } else {
        this.client = zk;
      }
      this.store = new TestZKRMStateStoreInternal(conf, workingZnode);
      return this.store;
    }
  
    public String getWorkingZNode() {
      return workingZnode;
    }

    @Override
    public boolean isFinalStateValid() throws Exception {
      List<String> nodes =
          client.getChildren(store.znodeWorkingPath, false);
      // Valid only when the working znode holds exactly one child.
      return nodes.size() == 1;
    }

    @Override
    public void writeVersion(Version version) throws Exception {
      // A version of -1 makes ZooKeeper overwrite the node whatever its current version; the cast
      // means only VersionPBImpl instances can be written.
      client.setData(store.getVersionNode(),
          ((VersionPBImpl) version).getProto().toByteArray(), -1);
    }

    @Override
    public Version getCurrentVersion() throws Exception {
      return store.getCurrentVersion();
    }

    @Override
    public boolean appExists(RMApp app) throws Exception {
      Stat node =
          client.exists(store.getAppNode(app.getApplicationId().toString()),
              false);
      return node != null;
    }
  }

  @Test
  public void testRunningAppsAreLoadedAfterRestart() throws Exception {
    RMContextImpl rmcontext = new RMContextImpl();
    TestZKRMStateStoreTester zkTester = new TestZKRMStateStoreTester();
    RMStateStore firstStore = zkTester.getRMStateStore();
    TestDispatcher dispatcher = new TestDispatcher();
    firstStore.setRMDispatcher(dispatcher);
    // Five applications are written through the first store; a second tester on the same znode
    // path then loads them, as after a restart.
    createAndStoreApps(zkTester, firstStore, 5);

    TestZKRMStateStoreTester zkTester2 = new TestZKRMStateStoreTester();
    RMStateStore store2 = zkTester2.getRMStateStore();
    RMAppManager mockRMAppManager = Mockito.mock(RMAppManager.class);
    // The app manager is a mock and store2 has no dispatcher here; only the count of loaded
    // application states is checked.
    RMStateStore.RMState loadedState =
        RMStateStoreLoaderService.load(zkTester2.store.getConfig(), store2,
            mockRMAppManager, rmcontext);
    Assert.assertEquals(5, loadedState.appState.size());
  }

  @Test
  public void testAfterRestartRunningAppsAreLoadedAndCompletedAppsLoadedInAsync()
      throws Exception {
    RMContextImpl rmcontext = new RMContextImpl();
    TestZKRMStateStoreTester zkTester = new TestZKRMStateStoreTester();
    RMStateStore firstStore = zkTester.getRMStateStore();
    TestDispatcher dispatcher = new TestDispatcher();
    firstStore.setRMDispatcher(dispatcher);
    final ArrayList<RMApp> storedApps = createAndStoreApps(zkTester, firstStore, 6);
    RMAppManager mockRMAppManager = Mockito.mock(RMAppManager.class);
    TestZKRMStateStoreTester zkTester2 = new TestZKRMStateStoreTester();
    RMStateStore store2 = zkTester2.getRMStateStore();
    TestDispatcher dispatcher2 = new TestDispatcher();
    store2.setRMDispatcher(dispatcher2);
    RMStateStore.RMState loadedState =
        RMStateStoreLoaderService.load(zkTester2.store.getConfig(), store2,
            mockRMAppManager, rmcontext);
    Assert.assertEquals(6, loadedState.appState.size());
    final ApplicationId appID = storedApps.get(0).getApplicationId();
    ApplicationStateData app = loadedState.appState.get(appID);
    // Rebuilds the first app's state as FINISHED, keeping its attempts, and writes it back so the
    // next load sees one completed app out of six.
    final ApplicationStateData newAppState =
        ApplicationStateData.newInstance(app.getSubmitTime(),
            app.getStartTime(), app.getUser(),
            app.getApplicationSubmissionContext(), RMAppState.FINISHED,
            "appDiagnostics", 1234L);
    newAppState.attempts.putAll(app.attempts);
    store2.updateApplicationState(newAppState);
    TestZKRMStateStoreTester zkTester3 = new TestZKRMStateStoreTester();
    RMStateStore store3 = zkTester3.getRMStateStore();
    // Released once the finished app is reported as recovered asynchronously
    final CountDownLatch cl = new CountDownLatch(1);
    // Counts the latch down only for an APP_ASYNC_RECOVERED event, after checking that it names
    // the finished app; other events are ignored.
    Mockito.doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        Object[] arg = invocation.getArguments();
        if (arg[0] instanceof RMAppManagerEvent) {
          RMAppManagerEvent event = (RMAppManagerEvent) arg[0];
          if (event.getType() == RMAppManagerEventType.APP_ASYNC_RECOVERED) {
            Assert.assertTrue(event.getApplicationId().equals(appID));
            cl.countDown();
          }
        }
        return null;
      }
    }).when(mockRMAppManager).
        handle(Mockito.any(RMAppManagerEvent.class));
    TestDispatcher dispatcher3 = new TestDispatcher();
    store3.setRMDispatcher(dispatcher3);
    loadedState =
        RMStateStoreLoaderService.load(zkTester3.store.getConfig(), store3,
            mockRMAppManager, rmcontext);
    // The synchronous result is expected to hold only the five apps that did not finish; the
    // finished one is reported through the mock instead.
    Assert.assertEquals(5, loadedState.appState.size());
    // Waits at most 30 seconds for that asynchronous report; a false return fails the test.
    Assert.assertTrue(cl.await(30, TimeUnit.SECONDS));
  }
  
  @Test
  public void testCommitNode() throws Exception {
    RMContextImpl rmcontext = new RMContextImpl();
    TestZKRMStateStoreTester zkTester = new TestZKRMStateStoreTester();
   RMStateStore firstStore = zkTester.getRMStateStore();
   TestDispatcher dispatcher = new TestDispatcher();
   firstStore.setRMDispatcher(dispatcher);
  ArrayList<RMApp> storedApps = createAndStoreApps(zkTester, firstStore, 5);
  RMAppManager mockRMAppManager = Mockito.mock(RMAppManager.class);
  TestZKRMStateStoreTester zkTester2 = new TestZKRMStateStoreTester();
  RMStateStore store2 = zkTester2.getRMStateStore();
  TestDispatcher dispatcher2 = new TestDispatcher();
  store2.setRMDispatcher(dispatcher2);
  RMStateStore.RMState loadedState =
      RMStateStoreLoaderService.load(zkTester2.store.getConfig(), store2,
          mockRMAppManager, rmcontext);
  // The count of incomplete apps after loading must match the five stored apps.
  Assert.assertEquals(storedApps.size(), loadedState.incompleteApps.size());
  // Lists the children of the store root under the working znode, where loading is expected to
  // have left a COMMIT node.
  List<String> nodeList = zkTester2.client.getChildren(zkTester2.getWorkingZNode() + "/ZKRMStateRoot", false);
  Assert.assertTrue(nodeList.contains("COMMIT"));
}

}
