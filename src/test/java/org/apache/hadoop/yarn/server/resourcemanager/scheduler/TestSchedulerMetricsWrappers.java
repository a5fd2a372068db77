/*
 * Checks that both scheduler wrappers add one SchedulerMetrics sample per allocate and per
 * NODE_UPDATE, and none when the wrapped scheduler throws. Each test gets a fresh FifoScheduler
 * over a two-node context. setUp registers the metrics source so that samples can find it before
 * any wrapper call. Because the source is a JVM-wide singleton, every check reads the counts first
 * and compares differences rather than absolute values.
 */
package org.apache.hadoop.yarn.server.resourcemanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;

import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.RMContextImpl;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManagerTestUtils;
import org.apache.hadoop.yarn.server.resourcemanager.rmnode.RMNode;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.NodeAddedSchedulerEvent;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.NodeUpdateSchedulerEvent;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.SchedulerEvent;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.fifo.FifoScheduler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestSchedulerMetricsWrappers {

  private RMContextImpl context;
  private FifoScheduler fifo;

  @Before
  public void setUp() {
    YarnConfiguration conf = new YarnConfiguration();
    context = ResourceManagerTestUtils.newContext(conf, 2);
    fifo = new FifoScheduler();
    fifo.setRMContext(context);
    fifo.init(conf);
    fifo.start();
    SchedulerMetrics.getMetrics();
  }

  @After
  public void tearDown() {
    fifo.stop();
  }

  /**
   * Reads the NumOps count that the MutableRate publishes for the given stat name.
   */
  private static long samples(String stat) {
    return ResourceManagerTestUtils.metric("SchedulerMetrics",
        stat + "NumOps").longValue();
  }

  /**
   * The attempt is never registered with the scheduler, so a working delegate returns no
   * containers.
   */
  private static Allocation allocate(YarnScheduler scheduler) {
    ApplicationAttemptId attempt = ApplicationAttemptId.newInstance(
        ApplicationId.newInstance(1L, 1), 1);
    return scheduler.allocate(attempt, Collections.emptyList(), null,
        Collections.emptyList(), null, null, new ContainerUpdates());
  }

  private void checkTimings(YarnScheduler wrapper) {
    long allocates = samples("AppAllocateDuration");
    long nodeUpdates = samples("NodeUpdateDuration");
    // Adding both nodes must change the cluster size without adding a NODE_UPDATE sample.
    for (RMNode node : context.getRMNodes().values()) {
      wrapper.handle(new NodeAddedSchedulerEvent(node));
    }
    assertEquals(2, wrapper.getNumClusterNodes());
    assertEquals(nodeUpdates, samples("NodeUpdateDuration"));

    RMNode node = context.getRMNodes().values().iterator().next();
    // One NODE_UPDATE on a known node adds exactly one sample.
    wrapper.handle(new NodeUpdateSchedulerEvent(node));
    assertEquals(nodeUpdates + 1, samples("NodeUpdateDuration"));

    assertTrue(allocate(wrapper).getContainers().isEmpty());
    assertEquals(allocates + 1, samples("AppAllocateDuration"));
  }

  @Test
  public void testYarnSchedulerWrapperTimesAllocateAndNodeUpdate() {
    // Both wrapper types must pass the same checks over the same kind of delegate.
    checkTimings(new YarnSchedulerMetricsWrapper(fifo));
  }

  @Test
  public void testResourceSchedulerWrapperTimesAllocateAndNodeUpdate() {
    checkTimings(new ResourceSchedulerMetricsWrapper(fifo));
  }

  @Test
  public void testFailingDelegateRecordsNothing() {
    // The mock throws from allocate and from every handle call, so each wrapper call must pass the
    // exception on.
    ResourceScheduler failing = mock(ResourceScheduler.class);
    // Seven any() matchers, one per allocate parameter.
    when(failing.allocate(any(), any(), any(), any(), any(), any(), any()))
        .thenThrow(new IllegalStateException("allocate"));
    doThrow(new IllegalStateException("handle")).when(failing)
        .handle(any(SchedulerEvent.class));
    ResourceScheduler wrapper = new ResourceSchedulerMetricsWrapper(failing);
    long allocates = samples("AppAllocateDuration");
    long nodeUpdates = samples("NodeUpdateDuration");
    try {
      allocate(wrapper);
      fail("allocate should throw");
    } catch (IllegalStateException expected) {
    }
    try {
      wrapper.handle(new NodeUpdateSchedulerEvent(
          context.getRMNodes().values().iterator().next()));
      fail("handle should throw");
    } catch (IllegalStateException expected) {
    }
    // Unchanged counts show that a sample is recorded only after the delegate returns normally.
    assertEquals(allocates, samples("AppAllocateDuration"));
    assertEquals(nodeUpdates, samples("NodeUpdateDuration"));
  }
}
