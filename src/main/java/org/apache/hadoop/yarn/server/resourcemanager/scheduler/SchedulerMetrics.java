/*
 * Holds one lazily registered SchedulerMetrics source with two rates, one fed per allocate call
 * and one per NODE_UPDATE handled. Each MutableRate publishes a sample count as NumOps and an
 * average as AvgTime, under its capitalized field name, such as AppAllocateDurationNumOps.
 */
package org.apache.hadoop.yarn.server.resourcemanager.scheduler;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.metrics2.annotation.Metric;
import org.apache.hadoop.metrics2.annotation.Metrics;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.metrics2.lib.MutableRate;

/**
 * Durations, in milliseconds, of the scheduler's allocate calls and of its
 * NODE_UPDATE handling, registered in the metrics system as
 * "SchedulerMetrics".
 */
@InterfaceAudience.Private
@InterfaceStability.Unstable
@Metrics(context = "yarn")
public class SchedulerMetrics {

  /**
   * Never cleared, so its counts keep growing for the life of the JVM.
   */
  private static SchedulerMetrics instance;

  @Metric("Duration of allocate calls")
  MutableRate appAllocateDuration;

  @Metric("Duration of NODE_UPDATE handling")
  MutableRate nodeUpdateDuration;

  public static synchronized SchedulerMetrics getMetrics() {
    if (instance == null) {
      instance = DefaultMetricsSystem.instance().register("SchedulerMetrics",
          "Metrics of the scheduler", new SchedulerMetrics());
    }
    return instance;
  }

  /**
   * Each call adds one sample: the count rises by one and the duration enters the average.
   */
  public void updateAppAllocateDurationStat(long duration) {
    appAllocateDuration.add(duration);
  }

  public void updateNodeUpdateDurationStat(long duration) {
    nodeUpdateDuration.add(duration);
  }
}
