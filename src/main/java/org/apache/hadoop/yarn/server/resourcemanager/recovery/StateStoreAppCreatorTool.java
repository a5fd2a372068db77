/*
 * Command-line tool that writes synthetic YARN applications, each with one attempt, straight into
 * the state store chosen by the configuration. main parses the finishedApps and acceptedApps
 * key=value arguments, and addAppsToRMStateStore then opens the store and writes apps numbered 1
 * to the total. createApp builds each app's stored data: a MapReduce-style AM launch context with
 * HDFS local resources, environment, command and ACLs. createAppAttempt builds the matching
 * attempt with an AM container. Finished apps take the low ids and are marked FINISHED along with
 * their attempts; the accepted apps follow and carry no final state.
 */
package org.apache.hadoop.yarn.server.resourcemanager.recovery;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.yarn.api.records.ApplicationAccessType;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.api.records.ContainerExitStatus;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.LocalResourceType;
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility;
import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.ResourceInformation;
import org.apache.hadoop.yarn.api.records.URL;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.records.ApplicationAttemptStateData;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.records.ApplicationStateData;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppState;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt.RMAppAttemptState;

/**
 * StateStoreAppCreator tool creates the apps passed in as the command line
 * arguments and persists them in to the state store
 *
 */
public class StateStoreAppCreatorTool {

  /**
   * Staging root that each local resource path is built under, followed by the job id and the file
   * name.
   */
  private static final String JOB_SPLIT_DIR =
      "/tmp/hadoop-yarn/staging/root/.staging/";
  private static final String CLASSPATH =
      "$PWD:$HADOOP_CONF_DIR:$HADOOP_COMMON_HOME/share/hadoop/common/*:$HADOOP_COMMON_HOME/share/hadoop/common/lib/*:$HADOOP_HDFS_HOME/share/hadoop/hdfs/*:$HADOOP_HDFS_HOME/share/hadoop/hdfs/lib/*:$HADOOP_YARN_HOME/share/hadoop/yarn/*:$HADOOP_YARN_HOME/share/hadoop/yarn/lib/*:$HADOOP_MAPRED_HOME/share/hadoop/mapreduce/*:$HADOOP_MAPRED_HOME/share/hadoop/mapreduce/lib/*:job.jar/job.jar:job.jar/classes/:job.jar/lib/*:$PWD/*";

  private static final String HADOOP_CLASSPATH =
      "$PWD:job.jar/job.jar:job.jar/classes/:job.jar/lib/*:$PWD/*:/contrib/capacity-scheduler/*.jar";

  private static final LocalResourceVisibility VISIBILITY =
      LocalResourceVisibility.APPLICATION;

  /**
   * The "<LOG_DIR>" markers stay as literal text in the stored command rather than being filled in
   * here.
   */
  private static final ArrayList<String> CMDS = Lists.newArrayList(
      "$JAVA_HOME/bin/java", "-Djava.io.tmpdir=$PWD/tmp",
      "-Dlog4j.configuration=container-log4j.properties",
      "-Dyarn.app.container.log.dir=<LOG_DIR>",
      "-Dyarn.app.container.log.filesize=0",
      "-Dhadoop.root.logger=INFO,CLA", "-Dhadoop.root.logfile=syslog",
      "-Xmx1024m",
      "org.apache.hadoop.mapreduce.v2.app.MRAppMaster 1>" + "<LOG_DIR>"
          + "/stdout " + "2>" + "<LOG_DIR>" + "/stderr");

  /**
   * Every timestamp in the app comes from one currentTimeMillis call, so submit time, resource
   * timestamps and APP_SUBMIT_TIME_ENV all match.
   */
  private static ApplicationStateData createApp(ApplicationId appId,
      boolean finishedApp) {
    long ts = System.currentTimeMillis();
    final String applicationId = appId.toString();
    // Derives the job id from the app id, e.g. "application_1_0001" becomes "job_1_0001", and uses
    // it in each resource path.
    String jobId = applicationId.replace("application_", "job_");

    // Four resources: job.jar is a PATTERN resource, so only entries matching
    // "(?:classes/|lib/).*" are selected, while the split, split metainfo and job.xml are plain
    // FILEs.
    Map<String, LocalResource> rsrcs = ImmutableMap.of(
        "jobSubmitDir/job.splitmetainfo",
        LocalResource.newInstance(
            URL.newInstance("hdfs", "127.0.0.1", 8020,
                JOB_SPLIT_DIR + jobId + "/job.splitmetainfo"),
            LocalResourceType.FILE, VISIBILITY, 16, ts),
        "job.jar",
        LocalResource.newInstance(URL.newInstance("hdfs", "127.0.0.1", 8020,
            JOB_SPLIT_DIR + jobId + "/job.jar"), LocalResourceType.PATTERN,
            VISIBILITY, 1556572L, ts, "(?:classes/|lib/).*"),
        "jobSubmitDir/job.split",
        LocalResource.newInstance(URL.newInstance("hdfs", "127.0.0.1", 8020,
            JOB_SPLIT_DIR + jobId + "/job.split"), LocalResourceType.FILE,
            VISIBILITY, 103, ts),
        "job.xml",
        LocalResource.newInstance(URL.newInstance("hdfs", "127.0.0.1", 8020,
            JOB_SPLIT_DIR + jobId + "/job.xml"), LocalResourceType.FILE,
            VISIBILITY, 103458, ts));

    Map<String, String> envs =
        new ImmutableMap.Builder<String, String>()
            .put("APPLICATION_WEB_PROXY_BASE", "/proxy/" + applicationId)
            .put("MAX_APP_ATTEMPTS", "2")
            .put("HADOOP_CLASSPATH", HADOOP_CLASSPATH)
            .put("SHELL", "/bin/bash")
            .put("LD_LIBRARY_PATH", "$PWD:{{HADOOP_COMMON_HOME}}/lib/native")
            .put("HADOOP_MAPRED_HOME", "${HADOOP_COMMON_HOME}")
            .put("CLASSPATH", CLASSPATH)
            .put("APP_SUBMIT_TIME_ENV", String.valueOf(ts)).build();

    // Serializes an empty Credentials object as the container tokens; if writing fails, the error
    // is ignored and tokens stays null.
    ByteBuffer tokens = null;
    try {
      Credentials cred = new Credentials();
      DataOutputBuffer dob = new DataOutputBuffer();
      cred.writeTokenStorageToStream(dob);
      tokens = ByteBuffer.wrap(dob.getData(), 0, dob.getLength());
    } catch (Exception e) {
      // Ignore
    }
    // Both the view and the modify ACLs are granted to "root", matching the user stored with the
    // app.
    ContainerLaunchContext amContainerSpec =
        ContainerLaunchContext.newInstance(rsrcs, envs, CMDS,
            Collections.<String, ByteBuffer> emptyMap(), tokens,
            ImmutableMap.of(ApplicationAccessType.VIEW_APP, "root",
                ApplicationAccessType.MODIFY_APP, "root"));

    // The submission uses queue "default", priority 0, a 2048 MB and 1 vcore AM resource, and the
    // "MAPREDUCE" type.
    ApplicationSubmissionContext context =
        ApplicationSubmissionContext.newInstance(appId, "Sleep job", "default",
            Priority.newInstance(0), amContainerSpec, false, true, 2,
            Resource.newInstance(2048, 1), "MAPREDUCE", false, null, null);

    // Unfinished apps keep a null state and a finish time of 0; finished apps end 100 ms after
    // submission.
    long finishTime = 0;
    RMAppState finishState = null;
    if (finishedApp) {
      finishTime = ts + 100;
      finishState = RMAppState.FINISHED;
    }

    // Submit time and start time are both ts, and the user is "root".
    return ApplicationStateData.newInstance(ts, ts, "root", context,
        finishState, null, 0, finishTime, null);
  }

  /**
   * Builds attempt data whose AM container is container 1 of the attempt on node localhost:64318,
   * with a fixed memory and vcore usage map.
   */
  private static ApplicationAttemptStateData createAppAttempt(
      ApplicationAttemptId attemptId, boolean finishedAttempt) {
    long ts = System.currentTimeMillis();
    String jobId =
        attemptId.getApplicationId().toString().replace("application_", "job_");

    Container masterContainer = Container.newInstance(
        ContainerId.newContainerId(attemptId, 1),
        NodeId.newInstance("localhost", 64318), "localhost:8042",
        Resource.newInstance(2048, 1), Priority.newInstance(0), null);

    ApplicationAttemptStateData attemptData =
        ApplicationAttemptStateData.newInstance(attemptId, masterContainer,
            null, ts, ImmutableMap.of(ResourceInformation.MEMORY_MB.getName(),
                54189L, ResourceInformation.VCORES.getName(), 32L),
            Collections.<String, Long> emptyMap(), 0);

    // Only finished attempts get a final status, a history tracking URL built from the job id, an
    // empty diagnostic and a finish time 50 ms after creation.
    if (finishedAttempt) {
      attemptData.setFinalApplicationStatus(FinalApplicationStatus.SUCCEEDED);
      attemptData.setState(RMAppAttemptState.FINISHED);
      attemptData.setFinalTrackingUrl(
          "http://localhost:19888/jobhistory/job/" + jobId);
      attemptData.setDiagnostics("");
      attemptData.setAMContainerExitStatus(ContainerExitStatus.INVALID);
      attemptData.setFinishTime(ts + 50);
    }

    return attemptData;
  }

  /**
   * Add the given number of apps to state store, each with one attempt.<br>
   * The finished apps are written first, followed by the accepted apps,
   * which are stored without a finished state.
   */
  private static void addAppsToRMStateStore(Configuration conf,
      int numFinishedApps, int numAcceptedApps)
      throws Exception {
    // One cluster timestamp is shared by every app id, so ids differ only by the sequence number
    // i.
    long clusterTs = System.currentTimeMillis();

    int totalApps = numFinishedApps + numAcceptedApps;

    // The store implementation comes from the configuration; it must be initialized and started
    // before the internal store calls, and it is stopped in finally even if a write fails.
    RMStateStore rmStore = RMStateStoreFactory.getStore(conf);
    rmStore.init(conf);
    rmStore.start();
    try {
      // Starts in the finished phase only when finished apps were requested; with finishedApps=0
      // every app is written as unfinished from the start.
      boolean finished = numFinishedApps > 0;
      // Always true whenever the loop runs, because the loop only runs when the total is above 0.
      boolean createAttempt = numFinishedApps > 0 || numAcceptedApps > 0;

      // App sequence numbers start at 1, so the finished apps take ids 1 to numFinishedApps.
      for (int i = 1; i <= totalApps; ++i) {
        ApplicationId appId = ApplicationId.newInstance(clusterTs, i);
        ApplicationStateData stateData = createApp(appId, finished);
        rmStore.storeApplicationStateInternal(appId, stateData);
        // A finished app is stored first and then updated with the FINISHED state, so the store
        // sees both a create and an update.
        if (finished) {
          stateData.setState(RMAppState.FINISHED);
          rmStore.updateApplicationStateInternal(appId, stateData);
        }
        if (createAttempt) {
          ApplicationAttemptId attemptId =
              ApplicationAttemptId.newInstance(appId, 1);
          ApplicationAttemptStateData attemptData =
              createAppAttempt(attemptId, finished);
          rmStore.storeApplicationAttemptStateInternal(attemptId, attemptData);
          if (finished) {
            attemptData.setState(RMAppAttemptState.FINISHED);
            rmStore.updateApplicationAttemptStateInternal(attemptId, attemptData);
          }
        }
        // If we just finished writing the finishedApps, now onwards all apps
        // will be written as unfinished.
        if (i == numFinishedApps && numAcceptedApps > 0) {
          // Switches phase after the last finished app, e.g. finishedApps=2 and acceptedApps=3
          // gives ids 1 and 2 as finished and ids 3 to 5 as unfinished; with acceptedApps=0 the
          // flag stays true to the end.
          finished = false;
        }

        // Reports progress every 1000 apps, e.g. a total of 2500 prints at 1000 (1500 to go) and
        // at 2000 (500 to go).
        if (i % 1000 == 0) {
          int remaining = totalApps - i;
          System.out.println(
              "Total apps written to state store=" + i + ". " + remaining
                  + " more to go.");
        }
      }
    } finally {
      rmStore.stop();
    }
  }

  /**
   * Prints the key=value syntax the argument parser in main accepts.
   */
  private static void printUsage() {
    System.out.println("");
    System.out.println("Tool Usage:");
    System.out.println("=============");
    System.out.println("   java "+StateStoreAppCreatorTool.class.getName() +
        " [finishedApps=<number of finished apps>] [acceptedApps="
        + "<number of accepted apps>]");
    System.out.println("");
    System.out.println("Note :");
    System.out.println("1. Atleast one of the arguments in key-value format "
        + "has to be supplied and value must be a positive integer.");
    System.out.println("2. Set the classpath appropriately before running the "
        + "tool.");
  }

  /**
   * Any error that reaches the outer catch, including one thrown while writing to the store,
   * prints a stack trace and exits with -1.
   */
  public static void main(String[] argv) {
    try {
      Configuration conf = new YarnConfiguration();
      GenericOptionsParser hParser = new GenericOptionsParser(conf, argv);
      // Generic Hadoop options such as -D settings are applied to conf and removed, so only the
      // tool's own arguments are left.
      argv = hParser.getRemainingArgs();
      if (argv.length == 0) {
        System.err.println("Error : No Arguments supplied.");
        printUsage();
        System.exit(-1);
      }
      int numFinishedApps = 0;
      int numAcceptedApps = 0;
      try {
        for (String arg : argv) {
          // Splits each argument at its first '=', so "finishedApps=5" gives key "finishedApps"
          // and value "5"; an argument without '=' is rejected.
          int idx = arg.indexOf("=");
          if (idx == -1) {
            System.err.println("Error : Invalid argument " + arg + " supplied");
            printUsage();
            System.exit(-1);
          }
          String key = arg.substring(0, idx);
          String value = arg.substring(idx + 1);
          // If a key appears more than once, its last value wins; an empty key such as "=5" falls
          // to the default branch.
          switch (key) {
          case "finishedApps":
            numFinishedApps = Integer.parseInt(value);
            // Only values below 0 are rejected, so 0 is accepted and contributes no apps.
            if (numFinishedApps < 0) {
              System.err.println("Error : Number of finished apps must be "
                  + "a positive integer.");
              printUsage();
              System.exit(-1);
            }
            break;
          case "acceptedApps":
            numAcceptedApps = Integer.parseInt(value);
            if (numAcceptedApps < 0) {
              System.err.println("Error : Number of accepted apps must be "
                  + "a positive integer.");
              printUsage();
              System.exit(-1);
            }
            break;
          default:
            System.err.println(
                "Error : " + "Unrecognized argument " + arg + " supplied.");
            printUsage();
            System.exit(-1);
            break;
          }
        }
      } catch (NumberFormatException e) {
        // A value that is not an integer, including an empty value as in "finishedApps=", ends up
        // here.
        System.err.println("Error : Invalid command line arguments supplied.");
        printUsage();
        System.exit(-1);
      }

      // Arguments that all parse to 0 still reach this call; the loop then writes nothing, but the
      // store is still started and stopped.
      addAppsToRMStateStore(conf, numFinishedApps, numAcceptedApps);
      System.out.println("");
      System.out.println("Tool finished...Wrote " + numFinishedApps
            + " finished apps, " + numAcceptedApps
            + " accepted apps  to configured state store...");
    } catch (Throwable t) {
      // The error message goes to standard output, while the stack trace goes to standard error.
      System.out.println("Error encountered while running tool.");
      t.printStackTrace();
      System.exit(-1);
    }
  }
}
