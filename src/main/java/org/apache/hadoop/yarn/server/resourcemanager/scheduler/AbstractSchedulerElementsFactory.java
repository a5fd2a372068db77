/*
 * Declares an abstract factory with three construction methods: nodes for the capacity and fair
 * schedulers, built from an RMNode and a boolean flag, and leaf queues. A concrete subclass
 * decides which implementations are returned.
 */
package org.apache.hadoop.yarn.server.resourcemanager.scheduler;

import java.util.Comparator;

import org.apache.hadoop.yarn.server.resourcemanager.rmnode.RMNode;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CSQueue;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacitySchedulerContext;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.LeafQueue;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.common.fica.FiCaSchedulerApp;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.common.fica.FiCaSchedulerNode;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FSSchedulerNode;

public abstract class AbstractSchedulerElementsFactory {
	/**
	 * Returns a capacity-scheduler node for the given RMNode; the subclass decides how nodeGpu is
	 * used.
	 */
	public abstract FiCaSchedulerNode constructFiCaSchedulerNode(RMNode node, boolean nodeGpu);
	/**
	 * The fair-scheduler counterpart of the method above, with the same two arguments.
	 */
	public abstract FSSchedulerNode constructFSSchedulerNode(RMNode node, boolean nodeGpu);
	
	/**
	 * The subclass builds the queue from the scheduler context, name, parent, application ordering
	 * comparator and the queue passed as old.
	 */
	public abstract LeafQueue constructLeafQueue(CapacitySchedulerContext cs, 
            String queueName, CSQueue parent,
           Comparator<FiCaSchedulerApp> applicationComparator, CSQueue old);	
}
