/*
 * Wraps another YarnScheduler and passes every call on to it, timing two of those calls. allocate
 * measures wall-clock milliseconds around the wrapped scheduler's allocate and records the
 * duration in the SchedulerMetrics singleton. handle measures each event the same way but records
 * the duration only for NODE_UPDATE events. Every other method returns the wrapped scheduler's
 * result directly, so return values and thrown exceptions are exactly those of the wrapped
 * scheduler. The only state kept here is the reference to that scheduler, set in the constructor.
 */
package org.apache.hadoop.yarn.server.resourcemanager.scheduler;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.thirdparty.com.google.common.util.concurrent.SettableFuture;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationResourceUsageReport;
import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.QueueACL;
import org.apache.hadoop.yarn.api.records.QueueInfo;
import org.apache.hadoop.yarn.api.records.QueueUserACLInfo;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.ResourceRequest;
import org.apache.hadoop.yarn.api.records.SchedulingRequest;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.proto.YarnServiceProtos;
import org.apache.hadoop.yarn.server.resourcemanager.rmcontainer.RMContainer;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.common.QueueEntitlement;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.SchedulerEvent;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.SchedulerEventType;
import org.apache.hadoop.yarn.util.resource.ResourceCalculator;

/**
 * This class is a {@link YarnScheduler} decorator used for decorating
 * other scheduler implementations with Metrics.
 *
 */
@InterfaceAudience.Private
@InterfaceStability.Unstable
public class YarnSchedulerMetricsWrapper implements YarnScheduler {

  /**
   * Every method in this class reads this reference. The shown code assigns it only in the
   * constructor.
   */
  private YarnScheduler scheduler;

  /**
   * The argument is stored as given with no check, and every later call dereferences it.
   */
  public YarnSchedulerMetricsWrapper(YarnScheduler scheduler) {
    this.scheduler = scheduler;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public QueueInfo getQueueInfo(String queueName,
                                boolean includeChildQueues,
                                boolean recursive) throws IOException {
    // Plain delegation; an IOException from the wrapped scheduler reaches the caller unchanged.
    return scheduler.getQueueInfo(queueName, includeChildQueues, recursive);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public List<QueueUserACLInfo> getQueueUserAclInfo() {
    return scheduler.getQueueUserAclInfo();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Unstable
  public Resource getClusterResource() {
    return scheduler.getClusterResource();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public Resource getMinimumResourceCapability() {
    return scheduler.getMinimumResourceCapability();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public Resource getMaximumResourceCapability() {
    return scheduler.getMaximumResourceCapability();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public Resource getMaximumResourceCapability(String queueName) {
    return scheduler.getMaximumResourceCapability(queueName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Evolving
  public ResourceCalculator getResourceCalculator() {
    return scheduler.getResourceCalculator();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public int getNumClusterNodes() {
    return scheduler.getNumClusterNodes();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public Allocation allocate(
                             ApplicationAttemptId appAttemptId,
                             List<ResourceRequest> ask,
                             List<SchedulingRequest> schedulingRequests,
                             List<ContainerId> release,
                             List<String> blacklistAdditions,
                             List<String> blacklistRemovals,
                             ContainerUpdates updateRequests) {
    // The start time is taken right before the call, so the measured span covers only the wrapped
    // allocate. currentTimeMillis has millisecond resolution, so a call shorter than one
    // millisecond can record 0.
    long start = System.currentTimeMillis();

    // All seven arguments are passed on unchanged; this wrapper neither filters nor copies them.
    Allocation allocation = scheduler.allocate(appAttemptId, ask,
        schedulingRequests, release, blacklistAdditions, blacklistRemovals,
        updateRequests);

    // This runs only after allocate returns normally, so a call that throws records no duration.
    // For example, start 1000 and an end of 1012 record 12.
    SchedulerMetrics.getMetrics()
        .updateAppAllocateDurationStat(System.currentTimeMillis() - start);

    // The Allocation object from the wrapped scheduler is returned as is, after the metric update.
    return allocation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Stable
  public SchedulerNodeReport getNodeReport(NodeId nodeId) {
    return scheduler.getNodeReport(nodeId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Stable
  public SchedulerAppReport getSchedulerAppInfo(ApplicationAttemptId appAttemptId) {
    return scheduler.getSchedulerAppInfo(appAttemptId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Evolving
  public ApplicationResourceUsageReport getAppResourceUsageReport(
      ApplicationAttemptId appAttemptId) {
    return scheduler.getAppResourceUsageReport(appAttemptId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Evolving
  public QueueMetrics getRootQueueMetrics() {
    return scheduler.getRootQueueMetrics();
  }

  /**
   * No timing here; the access decision is entirely the wrapped scheduler's.
   */
  @Override
  public boolean checkAccess(UserGroupInformation callerUGI, QueueACL acl,
      String queueName) {
      return scheduler.checkAccess(callerUGI, acl, queueName);
  }

  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Stable
  public List<ApplicationAttemptId> getAppsInQueue(String queueName) {
    return scheduler.getAppsInQueue(queueName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Unstable
  public RMContainer getRMContainer(
      ContainerId containerId) {
    return scheduler.getRMContainer(containerId);
  }

  /**
   * The queue name returned by the wrapped scheduler reaches the caller unchanged, and a
   * YarnException propagates without being caught.
   */
  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Evolving
  public String moveApplication(ApplicationId appId,
      String newQueue) throws YarnException {
    return scheduler.moveApplication(appId, newQueue);
  }

  @Override
  public void moveAllApps(String sourceQueue, String destQueue)
      throws YarnException {
    scheduler.moveAllApps(sourceQueue, destQueue);
  }

  /**
   * Delegated without timing; the metrics side of this class covers only allocate and NODE_UPDATE
   * handling.
   */
  @Override
  public void killAllAppsInQueue(String queueName) throws YarnException {
    scheduler.killAllAppsInQueue(queueName);
  }

  @Override
  public void removeQueue(String queueName) throws YarnException {
    scheduler.removeQueue(queueName);
  }

  @Override
  public void addQueue(Queue newQueue) throws YarnException, IOException {
    scheduler.addQueue(newQueue);
  }

  @Override
  public void setEntitlement(String queue, QueueEntitlement entitlement)
      throws YarnException {
    scheduler.setEntitlement(queue, entitlement);
  }

  @Override
  public Set<String> getPlanQueues() throws YarnException {
    return scheduler.getPlanQueues();
  }

  @Override
  public EnumSet<YarnServiceProtos.SchedulerResourceTypes> getSchedulingResourceTypes() {
    return scheduler.getSchedulingResourceTypes();
  }

  @Override
  public List<Container> getTransferredContainers(
      ApplicationAttemptId currentAttempt) {
    return scheduler.getTransferredContainers(currentAttempt);
  }

  @Override
  public List<ResourceRequest> getPendingResourceRequestsForAttempt(
      ApplicationAttemptId attemptId) {
    return scheduler.getPendingResourceRequestsForAttempt(attemptId);
  }

  /**
   * Every event is forwarded whatever its type; the type only decides whether a duration is
   * recorded.
   */
  @Override
  public void handle(SchedulerEvent schedulerEvent) {
    // The start time is taken before the type is known, so every event pays for this read even
    // when no metric is recorded.
    long start = System.currentTimeMillis();
    // If handling throws, the type check and the metric update below are skipped.
    scheduler.handle(schedulerEvent);
    // The type is read from the same event after handling. Only NODE_UPDATE events feed the
    // node-update duration statistic.
    if (schedulerEvent.getType() == SchedulerEventType.NODE_UPDATE) {
      // Elapsed milliseconds for one node update. For example, start 5000 and an end of 5003
      // record 3.
      SchedulerMetrics.getMetrics()
          .updateNodeUpdateDurationStat(System.currentTimeMillis() - start);
    }
  }

  @Override
  public void preValidateMoveApplication(ApplicationId appId,
      String newQueue) throws YarnException {
    // Only validation is delegated here; the actual move goes through moveApplication.
    scheduler.preValidateMoveApplication(appId, newQueue);
  }

  @Override
  public Priority checkAndGetApplicationPriority(Priority priorityRequestedByApp,
      UserGroupInformation user, String queuePath, ApplicationId applicationId)
      throws YarnException {
    return scheduler.checkAndGetApplicationPriority(priorityRequestedByApp,
        user, queuePath, applicationId);
  }

  /**
   * The future is handed to the wrapped scheduler as given; this wrapper never completes it
   * itself.
   */
  @Override
  public Priority updateApplicationPriority(Priority newPriority,
      ApplicationId applicationId, SettableFuture<Object> future,
      UserGroupInformation user) throws YarnException {
    return scheduler.updateApplicationPriority(newPriority, applicationId,
        future, user);
  }

  /**
   * The Configuration is passed through; any reading of it happens in the wrapped scheduler.
   */
  @Override
  public void setClusterMaxPriority(Configuration conf) throws YarnException {
    scheduler.setClusterMaxPriority(conf);
  }

  @Override
  public List<SchedulingRequest> getPendingSchedulingRequestsForAttempt(
      ApplicationAttemptId attemptId) {
    return scheduler.getPendingSchedulingRequestsForAttempt(attemptId);
  }

  @Override
  public Priority getMaxClusterLevelAppPriority() {
    return scheduler.getMaxClusterLevelAppPriority();
  }

  @Override
  public SchedulerNode getSchedulerNode(NodeId nodeId) {
    return scheduler.getSchedulerNode(nodeId);
  }

  @Override
  public Resource getNormalizedResource(Resource requestedResource,
      Resource maxResourceCapability) {
    // Normalization is computed by the wrapped scheduler from both arguments, with no change made
    // here.
    return scheduler.getNormalizedResource(requestedResource,
        maxResourceCapability);
  }

  @Override
  public long checkAndGetApplicationLifetime(String queueName, long lifetime) {
    // The lifetime returned is whatever the wrapped scheduler derives for this queue; no bound is
    // applied here.
    return scheduler.checkAndGetApplicationLifetime(queueName, lifetime);
  }

  @Override
  public long getMaximumApplicationLifetime(String queueName) {
    // Delegated per queue name; the wrapped scheduler alone decides the value.
    return scheduler.getMaximumApplicationLifetime(queueName);
  }
}
