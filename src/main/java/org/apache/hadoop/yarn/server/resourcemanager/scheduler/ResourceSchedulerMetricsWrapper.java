/*
 * Decorates another ResourceScheduler: every interface method is forwarded to the wrapped
 * instance, and allocate() and handle() are also timed with the wall clock and reported to the
 * SchedulerMetrics singleton. The wrapper holds no state besides the wrapped reference, so
 * results, exceptions and side effects are those of the wrapped scheduler. It can therefore stand
 * wherever a ResourceScheduler is expected, with timing as the only addition.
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
import org.apache.hadoop.yarn.server.resourcemanager.RMContext;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.RMStateStore;
import org.apache.hadoop.yarn.server.resourcemanager.rmcontainer.RMContainer;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.common.QueueEntitlement;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.SchedulerEvent;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.SchedulerEventType;
import org.apache.hadoop.yarn.util.resource.ResourceCalculator;

@InterfaceAudience.Private
@InterfaceStability.Unstable
public class ResourceSchedulerMetricsWrapper implements ResourceScheduler {

  /**
   * The only state; set once in the constructor and read by every method, so whatever scheduler is
   * passed in decides all behaviour, and a null reference makes each call throw
   * NullPointerException.
   */
  private ResourceScheduler scheduler;

  public ResourceSchedulerMetricsWrapper(ResourceScheduler scheduler) {
    this.scheduler = scheduler;
  }

  /**
   * Recovery, context setup and reinitialisation pass straight through; the wrapper has nothing of
   * its own to recover or reconfigure, so the wrapped scheduler must receive the same context the
   * RM would give it directly.
   */
  @Override
  public void recover(RMStateStore.RMState state) throws Exception {
    scheduler.recover(state);
  }

  /**
   * Read-only queries such as this one are not timed; only allocate and NODE_UPDATE handling feed
   * SchedulerMetrics, so queue, node and capability lookups cost nothing extra here.
   */
  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public QueueInfo getQueueInfo(String queueName, boolean includeChildQueues,
      boolean recursive) throws IOException {
    return scheduler.getQueueInfo(queueName, includeChildQueues, recursive);
  }

  @Override
  public void setRMContext(RMContext rmContext) {
    scheduler.setRMContext(rmContext);
  }

  @Override
  public void reinitialize(Configuration conf, RMContext rmContext) throws IOException {
    scheduler.reinitialize(conf, rmContext);
  }

  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public List<QueueUserACLInfo> getQueueUserAclInfo() {
    return scheduler.getQueueUserAclInfo();
  }

  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Unstable
  public Resource getClusterResource() {
    return scheduler.getClusterResource();
  }

  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public Resource getMinimumResourceCapability() {
    return scheduler.getMinimumResourceCapability();
  }

  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public Resource getMaximumResourceCapability() {
    return scheduler.getMaximumResourceCapability();
  }

  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public Resource getMaximumResourceCapability(String queueName) {
    return scheduler.getMaximumResourceCapability(queueName);
  }

  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Evolving
  public ResourceCalculator getResourceCalculator() {
    return scheduler.getResourceCalculator();
  }

  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public int getNumClusterNodes() {
    return scheduler.getNumClusterNodes();
  }

  @Override
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public Allocation allocate(
      ApplicationAttemptId appAttemptId, List<ResourceRequest> ask,
      List<SchedulingRequest> schedulingRequests,
      List<ContainerId> release,
      List<String> blacklistAdditions, List<String> blacklistRemovals,
      ContainerUpdates updateRequests) {
    // Wall-clock milliseconds around the delegated call; an allocation shorter than 1 ms records
    // 0, and if the wrapped allocate throws, the update below is skipped and nothing is recorded
    // for that call.
    long start = System.currentTimeMillis();
    Allocation allocation = scheduler.allocate(appAttemptId, ask,
        schedulingRequests, release, blacklistAdditions, blacklistRemovals,
        updateRequests);
    // The duration covers only the wrapped allocate; for example start 1000 and end 1012 records
    // 12 ms, and the allocation is returned unchanged.
    SchedulerMetrics.getMetrics().updateAppAllocateDurationStat(
        System.currentTimeMillis() - start);
    return allocation;
  }

  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Stable
  public SchedulerNodeReport getNodeReport(NodeId nodeId) {
    return scheduler.getNodeReport(nodeId);
  }

  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Stable
  public SchedulerAppReport getSchedulerAppInfo(
      ApplicationAttemptId appAttemptId) {
    return scheduler.getSchedulerAppInfo(appAttemptId);
  }

  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Evolving
  public ApplicationResourceUsageReport getAppResourceUsageReport(
      ApplicationAttemptId appAttemptId) {
    return scheduler.getAppResourceUsageReport(appAttemptId);
  }

  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Evolving
  public QueueMetrics getRootQueueMetrics() {
    return scheduler.getRootQueueMetrics();
  }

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

  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Unstable
  public RMContainer getRMContainer(ContainerId containerId) {
    return scheduler.getRMContainer(containerId);
  }

  /**
   * Moves, kills and queue changes are forwarded without checks in the wrapper, so validation such
   * as preValidateMoveApplication stays entirely with the wrapped scheduler and its exceptions
   * reach the caller as thrown.
   */
  @Override
  @InterfaceAudience.LimitedPrivate("yarn")
  @InterfaceStability.Evolving
  public String moveApplication(ApplicationId appId, String newQueue)
      throws YarnException {
    return scheduler.moveApplication(appId, newQueue);
  }


  @Override
  public void moveAllApps(String sourceQueue, String destQueue)
      throws YarnException {
    scheduler.moveAllApps(sourceQueue, destQueue);
  }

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
      ApplicationAttemptId appAttemptId) {
    return scheduler.getTransferredContainers(appAttemptId);
  }

  @Override
  public List<ResourceRequest> getPendingResourceRequestsForAttempt(
      ApplicationAttemptId attemptId) {
    return scheduler.getPendingResourceRequestsForAttempt(attemptId);
  }

  @Override
  public void handle(SchedulerEvent event) {
    // Every event is timed, but only NODE_UPDATE durations are recorded after handle returns, so
    // other event types leave no trace in SchedulerMetrics; if handle throws, the type check and
    // the update are skipped.
    long start = System.currentTimeMillis();
    scheduler.handle(event);
    if (event.getType() == SchedulerEventType.NODE_UPDATE) {
      SchedulerMetrics.getMetrics().updateNodeUpdateDurationStat(
          System.currentTimeMillis() - start);
    }
  }

  @Override
  public void preValidateMoveApplication(ApplicationId appId,
      String newQueue) throws YarnException {
    scheduler.preValidateMoveApplication(appId, newQueue);
  }

  /**
   * Priority checks and updates are forwarded with their arguments as given and return the wrapped
   * scheduler's result untouched; the wrapper adds no timing or priority logic of its own.
   */
  @Override
  public Priority checkAndGetApplicationPriority(Priority priorityRequestedByApp,
      UserGroupInformation user, String queuePath, ApplicationId applicationId)
      throws YarnException {
    return scheduler.checkAndGetApplicationPriority(priorityRequestedByApp,
        user, queuePath, applicationId);
  }

  @Override
  public Priority updateApplicationPriority(Priority newPriority,
      ApplicationId applicationId, SettableFuture<Object> future,
      UserGroupInformation user) throws YarnException {
    return scheduler.updateApplicationPriority(newPriority, applicationId,
        future, user);
  }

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
    return scheduler.getNormalizedResource(requestedResource,
        maxResourceCapability);
  }

  /**
   * Returns whatever lifetime the wrapped scheduler decides for the queue; the wrapper neither
   * adjusts nor records it.
   */
  @Override
  public long checkAndGetApplicationLifetime(String queueName, long lifetime) {
    return scheduler.checkAndGetApplicationLifetime(queueName, lifetime);
  }

  @Override
  public long getMaximumApplicationLifetime(String queueName) {
    return scheduler.getMaximumApplicationLifetime(queueName);
  }

  @Override
  public List<NodeId> getNodeIds(String resourceName) {
    return scheduler.getNodeIds(resourceName);
  }

  /**
   * Forwarded untimed, so placement attempts on a specific node are measured only where they
   * happen inside a wrapped allocate call, not on their own.
   */
  @Override
  public boolean attemptAllocationOnNode(SchedulerApplicationAttempt appAttempt,
      SchedulingRequest schedulingRequest, SchedulerNode schedulerNode) {
    return scheduler.attemptAllocationOnNode(appAttempt, schedulingRequest,
        schedulerNode);
  }

  /**
   * Only the wrapped scheduler is asked to reset; the wrapper keeps no counters of its own to
   * clear.
   */
  @Override
  public void resetSchedulerMetrics() {
    scheduler.resetSchedulerMetrics();
  }
}
