/*
 * Carries the socket address a notification is meant for, together with its event type, through
 * the dispatcher's AbstractEvent handling; the address is set once and only read back.
 */
package org.apache.hadoop.yarn.server.resourcemanager.notificationsmanager;

import java.net.InetSocketAddress;

import org.apache.hadoop.yarn.event.AbstractEvent;

/**
 * Defines Container allocation Event.
 *
 */
public class NotificationEvent extends
    AbstractEvent<NotificationEventType>{
  
  private InetSocketAddress targetAddress;
  
  public NotificationEvent(InetSocketAddress targetAddress,
      NotificationEventType type) {
    super(type);
    this.targetAddress = targetAddress;
  }

  public InetSocketAddress getTargetAddress() {
    return targetAddress;
  }  
}
