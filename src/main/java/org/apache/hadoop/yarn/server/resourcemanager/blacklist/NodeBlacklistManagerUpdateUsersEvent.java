package org.apache.hadoop.yarn.server.resourcemanager.blacklist;

import java.util.List;

import org.apache.hadoop.yarn.api.records.NodeId;

/**
 * Adds users to and removes users from the blacklist of a node. The user "*"
 * stands for all users.
 */
public class NodeBlacklistManagerUpdateUsersEvent
    extends NodeBlacklistManagerEvent {

  private final List<String> blacklistUserAdditions;
  private final List<String> blacklistUserRemovals;

  public NodeBlacklistManagerUpdateUsersEvent(NodeId nodeId,
      List<String> blacklistUserAdditions, List<String> blacklistUserRemovals) {
    super(NodeBlacklistManagerEventType.BLACKLIST_USERS_UPDATE, nodeId);
    this.blacklistUserAdditions = blacklistUserAdditions;
    this.blacklistUserRemovals = blacklistUserRemovals;
  }

  public List<String> getBlacklistUserAdditions() {
    return blacklistUserAdditions;
  }

  public List<String> getBlacklistUserRemovals() {
    return blacklistUserRemovals;
  }
}
