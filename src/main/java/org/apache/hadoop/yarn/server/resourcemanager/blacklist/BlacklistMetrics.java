/*
 * Keeps one lazily registered BlacklistMetrics source whose gauge reports how many nodes have
 * blacklist entries. destroy unregisters it, so the next getMetrics call registers a fresh
 * instance.
 */
package org.apache.hadoop.yarn.server.resourcemanager.blacklist;

import java.util.Map;
import java.util.Set;

import org.apache.hadoop.metrics2.annotation.Metric;
import org.apache.hadoop.metrics2.annotation.Metrics;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.metrics2.lib.MutableGaugeInt;
import org.apache.hadoop.yarn.api.records.NodeId;

/**
 * Metrics of {@link NodeBlacklistManager}, registered in the metrics system
 * as "BlacklistMetrics".
 */
@Metrics(context = "yarn")
public class BlacklistMetrics {

  private static final String NAME = "BlacklistMetrics";

  private static BlacklistMetrics instance;

  @Metric("Number of nodes blacklisted for one or more users")
  MutableGaugeInt blacklistedNodes;

  /**
   * Synchronized with destroy, so the shared instance is registered under NAME at most once while
   * it is held.
   */
  public static synchronized BlacklistMetrics getMetrics() {
    if (instance == null) {
      instance = DefaultMetricsSystem.instance().register(NAME,
          "Metrics of the node blacklist manager", new BlacklistMetrics());
    }
    return instance;
  }

  public static synchronized void destroy() {
    if (instance != null) {
      DefaultMetricsSystem.instance().unregisterSource(NAME);
      instance = null;
    }
  }

  /**
   * Sets the gauge to the number of keys in the map, whatever the size of each user set; two nodes
   * with entries give 2.
   */
  public void updateBlacklistMetrics(
      Map<NodeId, Set<String>> blacklistedUsersForNode) {
    blacklistedNodes.set(blacklistedUsersForNode.size());
  }
}
