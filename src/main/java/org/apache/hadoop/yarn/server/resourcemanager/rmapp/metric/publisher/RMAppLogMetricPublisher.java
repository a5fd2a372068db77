/*
 * Writes a report file for one application to a filesystem path of the form
 * base/user/appId/report, where the base comes from yarn.app-metric.log. publishReportAppFile
 * builds or refreshes one cached RMAppPublishTemplate from the application's identity, times and
 * targeted final state. It then sums allocated and preempted memory and vcore seconds over every
 * attempt and writes the template's toString form, replacing any earlier file. Write failures are
 * logged, not thrown.
 */
package org.apache.hadoop.yarn.server.resourcemanager.rmapp.metric.publisher;

import java.io.IOException;
import java.util.EnumSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationResourceUsageReport;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppImpl;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt.RMAppAttempt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RMAppLogMetricPublisher {

  private static final Logger LOG = LoggerFactory.getLogger(RMAppLogMetricPublisher.class);

  private final Configuration configuration;

  private final Path remoteAppReport;

  private static final String fileName = "report";

  private final RMAppImpl app;

  /**
   * Created on the first publish and reused after that; later publishes refresh only its finish
   * time, status and resource totals.
   */
  private RMAppPublishTemplate rmAppPublishTemplate;

  public RMAppLogMetricPublisher(RMAppImpl app) {
    this.app = app;
    this.configuration = app.getConf();
    // The base directory is read once, at construction, and defaults to /tmp/application_reports.
    this.remoteAppReport =
      new Path(configuration.get("yarn.app-metric.log", "/tmp/application_reports"));

    LOG.info("App Log Metric Publisher for Application " + app.getApplicationId() + " has been initialized");
  }



  private void storeMetrics(ApplicationId applicationId,
      Path remoteAppLogFile, RMAppPublishTemplate reportMessage) throws IOException {
    final FileContext fc =
      FileContext.getFileContext(remoteAppLogFile.toUri(), configuration);
    // createParent is true, so missing ancestor directories (user and application id levels) are
    // created before the file is opened.
    fc.mkdir(remoteAppLogFile.getParent(), FsPermission.getDirDefault(), true);

    try (FSDataOutputStream fsDataOutputStream =
      fc.create(remoteAppLogFile, EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE))) {
      fsDataOutputStream.writeBytes(reportMessage.toString());
    }
    LOG.info("Metrics of ApplicationId {} has been stored to the path {}",
      applicationId, remoteAppLogFile);
  }

  /**
   * With needAmend true nothing is written, but the cached template is still built or refreshed,
   * so a later call with false writes current values.
   */
  public void publishReportAppFile(boolean needAmend) {
    Path pathToPublish = buildAppLogPath();
    RMAppPublishTemplate rmAppPublishTemplate = getPublishResults();
    try {
      if (!needAmend) {
        storeMetrics(app.getApplicationId(), pathToPublish, rmAppPublishTemplate);
      }
    } catch (IOException e) {
      LOG.error("Metrics of ApplicationId {} hasn't been stored to the path {}",
        app.getApplicationId(), pathToPublish);
      LOG.error(e.getMessage());
    }
  }

  private Path buildAppLogPath() {
    // For user u and application id A with the default base, this gives
    // /tmp/application_reports/u/A/report.
    return new Path(new Path(new Path(remoteAppReport, app.getUser()),
      app.getApplicationId().toString()), fileName);
  }

  private RMAppPublishTemplate getPublishResults() {
    if (rmAppPublishTemplate == null) {
      rmAppPublishTemplate = new RMAppPublishTemplateBuilder()
        .setAppId(app.getApplicationId().toString())
        .setUser(app.getUser())
        .setQueueUser(app.getQueueUser())
        .setStartTime(app.getStartTime())
        .setFinishTime(app.getFinishTime()) //later will be redefined
        .setStatus(app.getTargetedFinalState())
        .build();
    } else {
      // Id, user, queue user and start time keep the values from the first build.
      rmAppPublishTemplate.setFinishTime(app.getFinishTime());
      rmAppPublishTemplate.setStatus(app.getTargetedFinalState());
    }

    enrichAppAttemptsResources(rmAppPublishTemplate);
    return rmAppPublishTemplate;
  }

  private void enrichAppAttemptsResources(
    RMAppPublishTemplate rmAppPublishTemplate) {
    // Totals restart at zero on each call and the resource objects are replaced, so repeated
    // publishes do not double-count. For example, attempts with 100 and 50 memory seconds give
    // 150.
    long memorySeconds = 0;
    long vcoreSeconds = 0;

    long preemtedMemorySeconds = 0;
    long preemtedVcoreSeconds = 0;

    for (ApplicationAttemptId appAttempt : app.getAppAttempts().keySet()) {
      ApplicationResourceUsageReport uReport =
        app.getAppAttempts().get(appAttempt).getApplicationResourceUsageReport();
      memorySeconds += uReport.getMemorySeconds();
      vcoreSeconds += uReport.getVcoreSeconds();
      preemtedMemorySeconds += uReport.getPreemptedMemorySeconds();
      preemtedVcoreSeconds += uReport.getPreemptedVcoreSeconds();
    }

    rmAppPublishTemplate.setResourceAllocation(
      new RMAppPublishTemplate.ResourceAllocation(memorySeconds, vcoreSeconds));
    rmAppPublishTemplate.setResourcePreempted(
      new RMAppPublishTemplate.ResourcePreempted(preemtedMemorySeconds, preemtedVcoreSeconds));
  }
}
