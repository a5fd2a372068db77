/*
 * Gives the ResourceManager's dispatchers one event-type metrics object per event kind, and builds
 * all of them in the constructor. The constructor reads an on/off flag from the context's YARN
 * configuration. When it is on, full sources covering every value of each event enum are built
 * against the given metrics system, plus two lazy sources that cover only a few chosen event
 * types. When it is off, or the context or its configuration is null, each field gets a
 * DisableEventTypeMetrics instance instead. Either way the getters hand back whatever the
 * constructor stored.
 */
package org.apache.hadoop.yarn.server.resourcemanager.event.metrics;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.metrics2.MetricsInfo;
import org.apache.hadoop.metrics2.MetricsSystem;
import org.apache.hadoop.metrics2.lib.Interns;
import org.apache.hadoop.yarn.event.DisableEventTypeMetrics;
import org.apache.hadoop.yarn.event.EventTypeMetrics;
import org.apache.hadoop.yarn.event.GenericEventTypeMetrics;
import org.apache.hadoop.yarn.server.resourcemanager.NodesListManagerEventType;
import org.apache.hadoop.yarn.server.resourcemanager.RMAppManagerEventType;
import org.apache.hadoop.yarn.server.resourcemanager.RMContext;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppEventType;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.attempt.RMAppAttemptEventType;
import org.apache.hadoop.yarn.server.resourcemanager.rmnode.RMNodeEventType;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.event.SchedulerEventType;

    /**
     *
     * class that collects event metrics information for AsyncDispatchers.
     */

    public class EventMetricsManagerImpl
        implements EventMetricsManager {
      /**
       * Read with a default of false, so dispatcher metrics stay off unless this key is set to
       * true.
       */
      private static final String METRICS_ENABLED =
          "yarn.resourcemanager.dispatcher.metrics-enabled";
      /**
       * None of the ten EventTypeMetrics fields is declared final, but only initMetrics assigns
       * them, once each and in exactly one of its two branches.
       */
      private EventTypeMetrics<RMNodeEventType> nodeEventTypeMetrics;
      private EventTypeMetrics<RMAppAttemptEventType>
          appAttemptEventTypeMetrics;
      private EventTypeMetrics<RMAppEventType> appEventTypeMetrics;
      private EventTypeMetrics<SchedulerEventType> schedulerEventTypeMetrics;
      /**
       * Uses the same SchedulerEventType enum as schedulerEventTypeMetrics but its own record
       * info, so the two are built as separate sources and their counts are kept apart.
       */
      private EventTypeMetrics<SchedulerEventType>
          rmSchedulerEventTypeMetrics;
      private EventTypeMetrics<RMAppManagerEventType>
          appManagerEventTypeMetrics;
      private EventTypeMetrics<NodesListManagerEventType>
          nodesListManagerEventTypeMetrics;
      /**
       * Same enum as nodesListManagerEventTypeMetrics, but built as a separate source under its
       * own record info.
       */
      private EventTypeMetrics<NodesListManagerEventType>
          asyncNLMEventTypeMetrics;
      /**
       * The two lazy fields cover a hand-picked subset of event types rather than the whole enum.
       */
      private EventTypeMetrics<RMAppEventType> lazyappEventTypeMetrics;
      private EventTypeMetrics<RMNodeEventType> lazynodeEventTypeMetrics;
      /**
       * If this stays null, initMetrics skips the configuration lookup and isEnabled keeps its
       * false default.
       */
      private RMContext context = null;
      private boolean isEnabled = false;


      /**
       * Each MetricsInfo supplies the record name and description for one source; every record
       * name here differs from the others.
       */
      static final MetricsInfo RMAAPPATTEMPTEVENT_RECORD_INFO =
          Interns.info("RMAppAttemptEventTypeMetrics", "appattemptevent");

      static final MetricsInfo RMAPPEEVENTTYPE_RECORD_INFO =
          Interns.info("RMAppEventTypeMetrics", "appevent");

      static final MetricsInfo RMNODEEVENTYPE_RECORD_INFO =
          Interns.info("RMNodeEventTypeMetrics", "nodeevent");

      static final MetricsInfo SCHEDULEREVENTTYPE_RECORD_INFO =
          Interns.info("SchedulerEventTypeMetrics", "schedulerevent");

      static final MetricsInfo RMSCHEDULEREVENTTYPE_RECORD_INFO =
          Interns.info("RMSchedulerEventTypeMetrics", "rmschedulerevent");

      static final MetricsInfo RMAPPMANAGEREVENT_RECORD_INFO =
          Interns.info("RMAppManagerEventTypeMetrics", "appmanaagerevent");

      private static final MetricsInfo NODELISTMANAGEREVENT_RECORD_INFO =
          Interns.info("NodesListManagerEventTypeMetrics",
              "nodeslistmanagerevent");

      private static final MetricsInfo ASYSCNODELISTMANAGEREVENT_RECORD_INFO =
          Interns.info("AsyncNodesListManagerEventTypeMetrics",
              "asyncnlmevent");

      static final MetricsInfo LAZY_RMAPPEEVENTTYPE_RECORD_INFO =
          Interns.info("LazyRMAppEventTypeMetrics", "lazyappevent");

      static final MetricsInfo LAZY_RMNODEEVENTYPE_RECORD_INFO =
          Interns.info("LazyRMNodeEventTypeMetrics", "lazynodeevent");

      /**
       * All building happens here, so the flag is read only once; later configuration changes do
       * not affect this object.
       */
      public EventMetricsManagerImpl(RMContext rmContext, MetricsSystem ms) {
        context = rmContext;
        initMetrics(ms);
      }

      private void initMetrics(MetricsSystem ms) {

        // A null context skips the lookup, and isEnabled keeps its false default.
        if (context != null) {
          Configuration cnf = context.getYarnConfiguration();
          // A null configuration also yields false, so a missing configuration behaves like the
          // flag being off.
          isEnabled = cnf != null ?
              cnf.getBoolean(METRICS_ENABLED, false) :
              false;
        }

        // Order within this branch: the eight full sources are built first, then the two lazy
        // ones, so every field is assigned before the constructor returns.
        if (isEnabled) {
          initializeMetrics(ms);
          // The lazy node source counts only these two node event types.
          List<RMNodeEventType> types = new ArrayList<RMNodeEventType>();
          types.add(RMNodeEventType.FINISHED_CONTAINERS_PULLED_BY_AM);
          types.add(RMNodeEventType.CLEANUP_APP);
          // The list holds exactly two entries, so the two-element array passed in is filled in
          // place and returned.
          RMNodeEventType[] nodeEventTypes =
              types.toArray(new RMNodeEventType[2]);
          // The lazy app source counts only this one app event type.
          List<RMAppEventType> apptypes = new ArrayList<RMAppEventType>();
          apptypes.add(RMAppEventType.APP_RUNNING_ON_NODE);
          RMAppEventType[] rmAppEventTypes
              = apptypes.toArray(new RMAppEventType[1]);

          // setEnumVals limits the values passed to the builder to the two chosen types, while
          // setEnumClass still names the full RMNodeEventType enum.
          lazynodeEventTypeMetrics =
              new GenericEventTypeMetrics.EventTypeMetricsBuilder()
              .setMetricsInfo(LAZY_RMNODEEVENTYPE_RECORD_INFO)
              .setMetricsSystem(ms)
              .setEnumVals(nodeEventTypes)
              .setEnumClass(RMNodeEventType.class)
              .build();
          // Built the same way as the lazy node source, but over the single APP_RUNNING_ON_NODE
          // value.
          lazyappEventTypeMetrics =
              new GenericEventTypeMetrics.EventTypeMetricsBuilder()
              .setMetricsInfo(LAZY_RMAPPEEVENTTYPE_RECORD_INFO)
              .setMetricsSystem(ms)
              .setEnumVals(rmAppEventTypes)
              .setEnumClass(RMAppEventType.class)
              .build();
        } else {
          // Disabled branch: all ten fields, the lazy ones included, get a DisableEventTypeMetrics
          // instance, so callers need not check the flag or null before using them.
          appAttemptEventTypeMetrics = new DisableEventTypeMetrics();
          nodeEventTypeMetrics =
              new DisableEventTypeMetrics();
          appEventTypeMetrics = new DisableEventTypeMetrics();
          schedulerEventTypeMetrics = new DisableEventTypeMetrics();
          rmSchedulerEventTypeMetrics = new DisableEventTypeMetrics();
          appManagerEventTypeMetrics = new DisableEventTypeMetrics();
          nodesListManagerEventTypeMetrics = new DisableEventTypeMetrics();
          asyncNLMEventTypeMetrics = new DisableEventTypeMetrics();
          lazyappEventTypeMetrics = new DisableEventTypeMetrics();
          lazynodeEventTypeMetrics = new DisableEventTypeMetrics();
        }
      }

      /**
       * Builds the eight non-lazy sources, each over all values of its enum via values(); the lazy
       * fields are left for initMetrics to set afterwards.
       */
      private void initializeMetrics(MetricsSystem ms) {
        appAttemptEventTypeMetrics =
            new GenericEventTypeMetrics.EventTypeMetricsBuilder()
            .setMetricsInfo(RMAAPPATTEMPTEVENT_RECORD_INFO)
            .setMetricsSystem(ms)
            .setEnumVals(RMAppAttemptEventType.values())
            .setEnumClass(RMAppAttemptEventType.class)
            .build();
        nodeEventTypeMetrics =
            new GenericEventTypeMetrics.EventTypeMetricsBuilder()
            .setMetricsInfo(RMNODEEVENTYPE_RECORD_INFO)
            .setMetricsSystem(ms)
            .setEnumVals(RMNodeEventType.values())
            .setEnumClass(RMNodeEventType.class)
            .build();
        appEventTypeMetrics =
            new GenericEventTypeMetrics.EventTypeMetricsBuilder()
            .setMetricsInfo(RMAPPEEVENTTYPE_RECORD_INFO)
            .setMetricsSystem(ms)
            .setEnumVals(RMAppEventType.values())
            .setEnumClass(RMAppEventType.class)
            .build();
        schedulerEventTypeMetrics =
            new GenericEventTypeMetrics.EventTypeMetricsBuilder()
            .setMetricsInfo(SCHEDULEREVENTTYPE_RECORD_INFO)
            .setMetricsSystem(ms)
            .setEnumVals(SchedulerEventType.values())
            .setEnumClass(SchedulerEventType.class)
            .build();
        // Reuses SchedulerEventType.values(), so this source and schedulerEventTypeMetrics are
        // built over identical value sets.
        rmSchedulerEventTypeMetrics =
            new GenericEventTypeMetrics.EventTypeMetricsBuilder()
            .setMetricsInfo(RMSCHEDULEREVENTTYPE_RECORD_INFO)
            .setMetricsSystem(ms)
            .setEnumVals(SchedulerEventType.values())
            .setEnumClass(SchedulerEventType.class)
            .build();
        appManagerEventTypeMetrics =
            new GenericEventTypeMetrics.EventTypeMetricsBuilder()
            .setMetricsInfo(RMAPPMANAGEREVENT_RECORD_INFO)
            .setMetricsSystem(ms)
            .setEnumVals(RMAppManagerEventType.values())
            .setEnumClass(RMAppManagerEventType.class)
            .build();
        nodesListManagerEventTypeMetrics =
            new GenericEventTypeMetrics.EventTypeMetricsBuilder()
            .setMetricsInfo(NODELISTMANAGEREVENT_RECORD_INFO)
            .setMetricsSystem(ms)
            .setEnumVals(NodesListManagerEventType.values())
            .setEnumClass(NodesListManagerEventType.class)
            .build();
        // Built over the same values as nodesListManagerEventTypeMetrics, differing only in its
        // record info.
        asyncNLMEventTypeMetrics =
            new GenericEventTypeMetrics.EventTypeMetricsBuilder()
            .setMetricsInfo(ASYSCNODELISTMANAGEREVENT_RECORD_INFO)
            .setMetricsSystem(ms)
            .setEnumVals(NodesListManagerEventType.values())
            .setEnumClass(NodesListManagerEventType.class)
            .build();


      }

      /**
       * Each getter returns the same instance on every call, since the fields are assigned only in
       * the constructor.
       */
      @Override
      public EventTypeMetrics<RMAppAttemptEventType> getAttemptMetrics() {
        return appAttemptEventTypeMetrics;
      }

      @Override
      public EventTypeMetrics<RMAppEventType> getAppEventTypeMetrics() {
        return appEventTypeMetrics;
      }

      @Override
      public EventTypeMetrics<RMNodeEventType> getNodeEventTypeMetrics() {
        return nodeEventTypeMetrics;
      }

      /**
       * Returns the RM scheduler source, which is distinct from the one returned by
       * getScheduleEventTypeMetrics even though both use SchedulerEventType.
       */
      @Override
      public EventTypeMetrics<SchedulerEventType>
      getRMSchedulerTypeMetrics() {
        return rmSchedulerEventTypeMetrics;
      }

      @Override
      public EventTypeMetrics<SchedulerEventType>
      getScheduleEventTypeMetrics() {
        return schedulerEventTypeMetrics;
      }

      /**
       * Returns the async nodes-list source, separate from getNodesListManagerEventTypeMetrics.
       */
      @Override
      public EventTypeMetrics<NodesListManagerEventType>
      getAsyncNodeListEventTypeMetrics() {
        return asyncNLMEventTypeMetrics;
      }

      @Override
      public EventTypeMetrics<RMAppManagerEventType>
      getAppManagerEventTypeMetrics() {
        return appManagerEventTypeMetrics;
      }

      @Override
      public EventTypeMetrics<NodesListManagerEventType>
      getNodesListManagerEventTypeMetrics() {
        return nodesListManagerEventTypeMetrics;
      }

      /**
       * When metrics are enabled, this source covers only APP_RUNNING_ON_NODE, not the full
       * RMAppEventType enum.
       */
      @Override
      public EventTypeMetrics<RMAppEventType>
      getLazyappEventTypeMetrics() {
        return lazyappEventTypeMetrics;
      }

      /**
       * When metrics are enabled, this source covers only FINISHED_CONTAINERS_PULLED_BY_AM and
       * CLEANUP_APP.
       */
      @Override
      public EventTypeMetrics<RMNodeEventType>
      getLazynodeEventTypeMetrics() {
        return lazynodeEventTypeMetrics;
      }
    }
