package org.apache.hadoop.yarn.server.resourcemanager.notificationsmanager;

/**
 * Defines notification event types.
 */
public enum NotificationEventType {
  /**
   * The only notification type, so handlers that switch on this enum will see just this value.
   */
  RM_CONTAINER_ALLOCATED_EVENT
}
