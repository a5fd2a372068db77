/*
 * Pairs a NodeBlacklistManagerEventType with the node it concerns; the type goes to AbstractEvent,
 * and the users-update subclass adds the addition and removal lists.
 */
package org.apache.hadoop.yarn.server.resourcemanager.blacklist;

import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.event.AbstractEvent;

/**
 * An event for {@link NodeBlacklistManager} about one node.
 */
public class NodeBlacklistManagerEvent
    extends AbstractEvent<NodeBlacklistManagerEventType> {

  private final NodeId nodeId;

  public NodeBlacklistManagerEvent(NodeBlacklistManagerEventType type,
      NodeId nodeId) {
    super(type);
    this.nodeId = nodeId;
  }

  public NodeId getNodeId() {
    return nodeId;
  }
}
