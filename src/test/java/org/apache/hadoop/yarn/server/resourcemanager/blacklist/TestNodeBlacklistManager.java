/*
 * Checks NodeBlacklistManager over ten nodes with the default share, mostly through handle, which
 * applies an update before returning. The threshold cases expect that share to let a user be
 * blocked on at most 3 of the 10 nodes, "*" nodes included, before that user's own entries are
 * cleared. The BlacklistedNodes gauge is checked along the way.
 */
package org.apache.hadoop.yarn.server.resourcemanager.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.RMContextImpl;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManagerTestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestNodeBlacklistManager {

  private NodeBlacklistManager manager;
  private List<NodeId> nodes;

  @Before
  public void setUp() {
    YarnConfiguration conf = new YarnConfiguration();
    RMContextImpl context = ResourceManagerTestUtils.newContext(conf, 10);
    // Positions in this list stand for nodes within one test; the order follows the key set and
    // stays fixed once copied.
    nodes = new ArrayList<>(context.getRMNodes().keySet());
    manager = new NodeBlacklistManager(context);
    manager.init(conf);
    manager.start();
  }

  @After
  public void tearDown() {
    manager.stop();
  }

  private void update(int node, List<String> added, List<String> removed) {
    manager.handle(new NodeBlacklistManagerUpdateUsersEvent(nodes.get(node),
        added, removed));
  }

  private void add(int node, String... users) {
    update(node, Arrays.asList(users), Collections.<String>emptyList());
  }

  private boolean blacklisted(int node, String user) {
    return manager.isNodeBlacklistedForUser(nodes.get(node), user);
  }

  private int blacklistedNodesMetric() {
    return ResourceManagerTestUtils.metric("BlacklistMetrics",
        "BlacklistedNodes").intValue();
  }

  @Test(timeout = 10000)
  public void testDispatchedUpdateBlacklistsNodeForThatUserOnly()
      throws InterruptedException {
    // dispatchEvent returns without waiting for the update, so the loop polls until it lands,
    // bounded by the test timeout.
    manager.dispatchEvent(new NodeBlacklistManagerUpdateUsersEvent(
        nodes.get(0), Arrays.asList("alice"), Collections.<String>emptyList()));
    while (!blacklisted(0, "alice")) {
      Thread.sleep(10);
    }
    assertFalse(blacklisted(0, "bob"));
    assertFalse(blacklisted(1, "alice"));
  }

  @Test
  public void testStarAdditionRemovalAndNodeRemoval() {
    add(0, "alice", "bob");
    add(0, "*");
    assertTrue(blacklisted(0, "carol"));
    add(1, "alice");
    add(2, "alice");
    // alice's own entry on node 0 was replaced by "*": 2 own nodes and 1 for
    // everyone stay under 3.3 of 10 nodes
    assertTrue(blacklisted(1, "alice"));

    // Node 1 is left with no entries and drops out of the gauge, which now counts node 0 for "*"
    // and node 2 for alice.
    update(1, Collections.<String>emptyList(), Arrays.asList("alice"));
    assertFalse(blacklisted(1, "alice"));
    assertEquals(2, blacklistedNodesMetric());

    // Removing node 0 takes its "*" entry with it, leaving node 2 as the only node with entries.
    manager.handle(new NodeBlacklistManagerEvent(
        NodeBlacklistManagerEventType.NODE_REMOVED, nodes.get(0)));
    assertFalse(blacklisted(0, "carol"));
    assertFalse(blacklisted(0, "alice"));
    assertTrue(blacklisted(2, "alice"));
    assertEquals(1, blacklistedNodesMetric());
  }

  @Test
  public void testUsersCoveredByStarLeaveTheirIndexWithTheNode() {
    add(0, "alice");
    add(0, "*", "bob");
    add(1, "*", "carol");
    // carol is removed by name from node 1 while its "*" entry stays; then both nodes are removed.
    update(1, Collections.<String>emptyList(), Arrays.asList("carol"));
    for (int node = 0; node < 2; node++) {
      manager.handle(new NodeBlacklistManagerEvent(
          NodeBlacklistManagerEventType.NODE_REMOVED, nodes.get(node)));
    }
    // 3 own nodes stay under 3.3 of 10 once the removed nodes are forgotten
    for (int node = 2; node < 5; node++) {
      add(node, "bob", "carol");
    }
    // Had the removed nodes still counted, bob would hold node 0 and carol node 1 on top of nodes
    // 2 to 4, making 4 each and clearing them.
    assertTrue(blacklisted(4, "bob"));
    assertTrue(blacklisted(4, "carol"));
  }

  @Test
  public void testUserBlacklistClearedAtThreshold() {
    add(0, "alice");
    add(1, "alice");
    add(2, "alice");
    assertEquals(3, blacklistedNodesMetric());
    // A fourth node makes 4, over 3.3, so alice's entries on all four nodes are cleared at once.
    add(3, "alice");
    for (int i = 0; i < 4; i++) {
      assertFalse(blacklisted(i, "alice"));
    }
    assertEquals(0, blacklistedNodesMetric());
  }

  @Test
  public void testStarNodesCountTowardsUserThreshold() {
    add(0, "*");
    add(1, "*");
    add(2, "alice");
    assertTrue(blacklisted(2, "alice"));
    // The two "*" nodes plus alice's own two make 4, so her own entries go while the "*" nodes
    // still block her.
    add(3, "alice");
    assertFalse(blacklisted(2, "alice"));
    assertFalse(blacklisted(3, "alice"));
    assertTrue(blacklisted(0, "alice"));
    assertEquals(2, blacklistedNodesMetric());
  }
}
