/*
 * Runs NodeBlacklistManager and a metrics-timing scheduler wrapper against an RMContextImpl
 * holding three real nodes. After each step it prints what the blacklist answers for alice and
 * carol and what each metrics source publishes. The blacklist half dispatches events and then
 * polls with await, because an answer changes only after the manager has taken the event up. That
 * half is stopped before the scheduler half, which wraps a FifoScheduler and feeds it node events
 * and one allocate. Both halves read their sources from the DefaultMetricsSystem, which is
 * initialized at the start and shut down at the end.
 */
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.hadoop.metrics2.AbstractMetric;
import org.apache.hadoop.metrics2.impl.MetricsCollectorImpl;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.net.NodeBase;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.RMContextImpl;
import org.apache.hadoop.yarn.server.resourcemanager.blacklist.NodeBlacklistManager;
import org.apache.hadoop.yarn.server.resourcemanager.blacklist.NodeBlacklistManagerEvent;
import org.apache.hadoop.yarn.server.resourcemanager.blacklist.NodeBlacklistManagerEventType;
import org.apache.hadoop.yarn.server.resourcemanager.blacklist.NodeBlacklistManagerUpdateUsersEvent;
import org.apache.hadoop.yarn.server.resourcemanager.rmnode.RMNode;
import org.apache.hadoop.yarn.server.resourcemanager.rmnode.RMNodeImpl;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.Allocation;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.ContainerUpdates;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.ResourceSchedulerMetricsWrapper;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.NodeAddedSchedulerEvent;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.NodeUpdateSchedulerEvent;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.fifo.FifoScheduler;

/**
 * Does the resource manager's part for NodeBlacklistManager and
 * ResourceSchedulerMetricsWrapper: creates, feeds and stops them on a context
 * with three nodes, and prints what they answer and publish.
 */
public class ResourceManagerPartsExample {

  public static void main(String[] args) throws Exception {
    // Initialized first so printMetrics can look up the BlacklistMetrics and SchedulerMetrics
    // sources by name.
    DefaultMetricsSystem.initialize("ResourceManager");
    YarnConfiguration conf = new YarnConfiguration();
    // With 3 nodes the default share of 0.33 clears any list at once.
    conf.setFloat("yarn.resourcemanager.node.blacklisting-disable-threshold",
        0.8F);
    RMContextImpl context = new RMContextImpl();
    context.setYarnConfiguration(conf);
    // Hosts host0 to host2 share port 1234, so the host name alone keeps the NodeIds apart; each
    // node offers 4096 MB and 4 vcores.
    NodeId[] nodes = new NodeId[3];
    for (int i = 0; i < nodes.length; i++) {
      String host = "host" + i;
      nodes[i] = NodeId.newInstance(host, 1234);
      context.getRMNodes().put(nodes[i], new RMNodeImpl(nodes[i], context,
          host, 1234, 8042, new NodeBase(host, "/default-rack"),
          Resource.newInstance(4096, 4), "3.4.1"));
    }

    NodeBlacklistManager blacklist = new NodeBlacklistManager(context);
    blacklist.init(conf);
    blacklist.start();
    List<String> none = Collections.emptyList();
    // alice and bob are blacklisted on host0 only, while the "*" entry below blacklists every user
    // on host1, carol included.
    blacklist.dispatchEvent(new NodeBlacklistManagerUpdateUsersEvent(nodes[0],
        Arrays.asList("alice", "bob"), none));
    blacklist.dispatchEvent(new NodeBlacklistManagerUpdateUsersEvent(nodes[1],
        Arrays.asList("*"), none));
    // With the 0.8 share, 0.8 of 3 nodes is 2.4; alice counts host0 plus the "*" on host1, which
    // makes 2, so her entries stay.
    await(() -> blacklist.isNodeBlacklistedForUser(nodes[1], "carol"));
    System.out.println("After blacklisting alice and bob on host0 and * on host1:");
    printAnswers(blacklist, nodes);
    printMetrics("BlacklistMetrics");

    // Removing host1 drops its "*" entry, so carol is free there again and only host0 still has
    // entries.
    blacklist.dispatchEvent(new NodeBlacklistManagerEvent(
        NodeBlacklistManagerEventType.NODE_REMOVED, nodes[1]));
    await(() -> !blacklist.isNodeBlacklistedForUser(nodes[1], "carol"));
    System.out.println("After host1 is removed:");
    printAnswers(blacklist, nodes);
    printMetrics("BlacklistMetrics");
    blacklist.stop();

    FifoScheduler fifo = new FifoScheduler();
    fifo.setRMContext(context);
    fifo.init(conf);
    fifo.start();
    // Forwards each call to fifo and records allocate and NODE_UPDATE handling times in
    // SchedulerMetrics.
    ResourceSchedulerMetricsWrapper scheduler =
        new ResourceSchedulerMetricsWrapper(fifo);
    // Nodes are added before any NODE_UPDATE names them, and adding a node adds no NODE_UPDATE
    // sample.
    for (RMNode node : context.getRMNodes().values()) {
      scheduler.handle(new NodeAddedSchedulerEvent(node));
    }
    for (RMNode node : context.getRMNodes().values()) {
      scheduler.handle(new NodeUpdateSchedulerEvent(node));
    }
    // The attempt was never added to the scheduler, so no containers come back, but the call still
    // adds one allocate sample.
    Allocation allocation = scheduler.allocate(
        ApplicationAttemptId.newInstance(ApplicationId.newInstance(1L, 1), 1),
        Collections.emptyList(), null, Collections.emptyList(), null, null,
        new ContainerUpdates());
    System.out.println("Scheduler: " + scheduler.getNumClusterNodes()
        + " nodes, " + scheduler.getClusterResource() + " in all; allocate"
        + " for an unknown attempt gave " + allocation.getContainers().size()
        + " containers");
    System.out.println("After 3 NODE_UPDATE events and 1 allocate:");
    printMetrics("SchedulerMetrics");
    fifo.stop();
    DefaultMetricsSystem.shutdown();
  }

  /**
   * Polls every 10 ms for at most 500 tries, about five seconds, then returns without error
   * whether or not the condition came true.
   */
  private static void await(BooleanSupplier condition)
      throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
  }

  private static void printAnswers(NodeBlacklistManager blacklist,
      NodeId[] nodes) {
    for (NodeId node : nodes) {
      for (String user : new String[] {"alice", "carol"}) {
        System.out.println("  " + node.getHost() + " blacklisted for " + user
            + ": " + blacklist.isNodeBlacklistedForUser(node, user));
      }
    }
  }

  /**
   * Passing true asks for every metric, not only those changed since the last snapshot; only the
   * first record is printed.
   */
  private static void printMetrics(String source) {
    MetricsCollectorImpl collector = new MetricsCollectorImpl();
    DefaultMetricsSystem.instance().getSource(source)
        .getMetrics(collector, true);
    for (AbstractMetric metric : collector.getRecords().get(0).metrics()) {
      System.out.println("  " + source + "." + metric.name() + " = "
          + metric.value());
    }
  }
}
