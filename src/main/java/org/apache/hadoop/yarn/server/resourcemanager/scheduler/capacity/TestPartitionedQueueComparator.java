/*
 * Checks that PartitionedQueueComparator, set to partition x, sorts mocked capacity-scheduler
 * queues into a fixed order. Each mock reports its accessible node labels and its used and
 * configured capacity, and toString is stubbed to the queue name so the sorted list can be
 * compared as a string.
 */
package org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestPartitionedQueueComparator {
  private static final Log LOG = LogFactory
      .getLog(TestPartitionedQueueComparator.class);

  @Test
  public void testPartitionedQueueComparator() {

    // Setup scheduling comparator
    PartitionedQueueComparator partitionQueueComparator =
        new PartitionedQueueComparator();
    String partitionToLookAt = "x";
    partitionQueueComparator.setPartitionToLookAt(partitionToLookAt);

    // Test partitioned queue comparator
    Set<CSQueue> children = new HashSet<>();

    // Qa reaches x through the wildcard label, while Qe and Qf list no x at all.
    children.add(createCSQueue("Qa", toSet("*"), partitionToLookAt, 0.1f, 0.2f));
    children.add(createCSQueue("Qb", toSet(partitionToLookAt, "y"),
        partitionToLookAt, 0.4f, 0.25f));
    children.add(createCSQueue("Qc", toSet("z", partitionToLookAt),
        partitionToLookAt, 0.4f, 0.35f));
    children.add(createCSQueue("Qd", toSet(partitionToLookAt), partitionToLookAt,
        0.2f, 0.2f));
    children.add(createCSQueue("Qe", toSet("y"), partitionToLookAt, 0.04f, 0.4f));
    children.add(createCSQueue("Qf", toSet("z"), partitionToLookAt, 0.05f, 0.4f));

    // The HashSet gives no fixed input order, so the assertion holds only if the comparator alone
    // decides the order.
    List<CSQueue> list = new ArrayList<>(children);

    // Sort the queues
    Collections.sort(list, partitionQueueComparator);
    LOG.info("Order of queues after sorting : " + list);
    // Queues that can reach x come first, in rising used-to-capacity ratio: Qa 0.1/0.2=0.5, Qd
    // 1.0, Qc about 1.14, Qb 1.6. Qe (0.1) and Qf (0.125) follow, since neither lists x.
    Assert.assertEquals("Incorrect sorting", "[Qa, Qd, Qc, Qb, Qe, Qf]",
        list.toString());
  }

  private CSQueue createCSQueue(String nameOfQeueue,
      Set<String> accessibleNodeLabels, String label, float usedCapacity,
      float capacity) {
    CSQueue csQueue = Mockito.mock(CSQueue.class);
    Mockito.when(csQueue.getAccessibleNodeLabels()).thenReturn(accessibleNodeLabels);

    // Every queue in this test passes x as the label, so x is the only label given values here.
    QueueCapacities qc = new QueueCapacities(false);
    qc.setUsedCapacity(label, usedCapacity);
    qc.setCapacity(label, capacity);
    Mockito.when(csQueue.getQueueCapacities()).thenReturn(qc);
    Mockito.when(csQueue.getQueueName()).thenReturn(nameOfQeueue);
    Mockito.when(csQueue.toString()).thenReturn(nameOfQeueue);
    return csQueue;
  }

  private static <E> Set<E> toSet(E... elements) {
    return Sets.newHashSet(elements);
  }
}
