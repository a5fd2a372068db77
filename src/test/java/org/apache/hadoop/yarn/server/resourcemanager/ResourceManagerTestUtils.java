/*
 * Builds RMContextImpl instances holding real RMNodeImpl nodes, and reads one published metric
 * from a registered source, for the resource manager tests.
 */
package org.apache.hadoop.yarn.server.resourcemanager;

import org.apache.hadoop.metrics2.AbstractMetric;
import org.apache.hadoop.metrics2.impl.MetricsCollectorImpl;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.net.NodeBase;
import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.rmnode.RMNodeImpl;

/**
 * What the resource manager sets up around its parts: a context holding real
 * nodes, and reading a metric the way the metrics system publishes it.
 */
public final class ResourceManagerTestUtils {

  private ResourceManagerTestUtils() {
  }

  /**
   * Nodes are host0 to hostN-1, all on port 1234 with 4096 MB and 4 vcores; with nodes set to 0
   * the node map stays empty.
   */
  public static RMContextImpl newContext(YarnConfiguration conf, int nodes) {
    RMContextImpl context = new RMContextImpl();
    context.setYarnConfiguration(conf);
    for (int i = 0; i < nodes; i++) {
      String host = "host" + i;
      NodeId nodeId = NodeId.newInstance(host, 1234);
      context.getRMNodes().put(nodeId, new RMNodeImpl(nodeId, context, host,
          1234, 8042, new NodeBase(host, "/default-rack"),
          Resource.newInstance(4096, 4), "3.4.1"));
    }
    return context;
  }

  /**
   * Snapshots every metric of the source's first record and returns the one whose published name
   * matches, such as BlacklistedNodes or AppAllocateDurationNumOps. A missing name throws
   * AssertionError, so the calling test fails with that message.
   */
  public static Number metric(String source, String name) {
    MetricsCollectorImpl collector = new MetricsCollectorImpl();
    DefaultMetricsSystem.instance().getSource(source)
        .getMetrics(collector, true);
    for (AbstractMetric metric : collector.getRecords().get(0).metrics()) {
      if (metric.name().equals(name)) {
        return metric.value();
      }
    }
    throw new AssertionError("No metric " + name + " in " + source);
  }
}
