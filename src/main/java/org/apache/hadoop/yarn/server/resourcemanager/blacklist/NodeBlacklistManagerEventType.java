package org.apache.hadoop.yarn.server.resourcemanager.blacklist;

/**
 * Event types handled by {@link NodeBlacklistManager}.
 */
public enum NodeBlacklistManagerEventType {
  /** Users are added to or removed from the blacklist of a node. */
  BLACKLIST_USERS_UPDATE,
  /** A node has left the cluster. */
  NODE_REMOVED
}
