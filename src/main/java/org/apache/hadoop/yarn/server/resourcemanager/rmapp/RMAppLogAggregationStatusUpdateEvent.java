/*
 * Event of type APP_LOG_STATUS_UPDATED that carries an application's new log aggregation status,
 * fixed when the event is constructed.
 */
package org.apache.hadoop.yarn.server.resourcemanager.rmapp;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.LogAggregationStatus;

public class RMAppLogAggregationStatusUpdateEvent extends RMAppEvent {

  private final LogAggregationStatus updatedLogAggregationStatus;

  public RMAppLogAggregationStatusUpdateEvent(ApplicationId appId,
      LogAggregationStatus logAggregationStatus) {
    super(appId, RMAppEventType.APP_LOG_STATUS_UPDATED);
    // No null check is made, so a null status is passed on as is.
    this.updatedLogAggregationStatus = logAggregationStatus;
  }

  public LogAggregationStatus getUpdatedLogAggregationStatus() {
    return updatedLogAggregationStatus;
  }

}
