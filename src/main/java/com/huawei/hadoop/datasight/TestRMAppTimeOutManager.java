/*
 * Exercises RMAppTimeOutService against a mocked RMContext whose dispatcher returns one mocked
 * EventHandler, and checks whether the service sends an event for a single mocked app. Each test
 * builds a one-entry app map, stubs the context to return it, starts the service, waits 2000 ms
 * and then checks the handler. Only a SUBMITTED app with a numeric timeout of "1", submitted 2000
 * ms earlier, is expected to produce exactly one handle call. A null, non-numeric or
 * not-yet-reached timeout, or a FINISHED app, must leave the handler untouched.
 */
package com.huawei.hadoop.datasight;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.event.Dispatcher;
import org.apache.hadoop.yarn.event.EventHandler;
import org.apache.hadoop.yarn.server.resourcemanager.RMContext;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMApp;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * TestRMAppTimeOutManager test to time out the correct apps as per the
 * application submission context
 */
public class TestRMAppTimeOutManager {

  RMAppTimeOutService manager;
  RMContext context;
  Configuration conf;

  /**
   * Each test gets a fresh mock context and a service that is initialized but not started, so a
   * test can stub getRMApps before start makes the service read the app map.
   */
  @Before
  public void setUp() {
    conf = new Configuration();
    context = getRMContext();
    manager = new RMAppTimeOutService(context);
    manager.init(conf);
  }

  @After
  public void tearDown() {
    // Stops the service each test started, so its background work does not run into the next test.
    manager.stop();
  }

  @Test
  public void testRMAppSimpleTimeOut() throws Exception {
    // Writes the private threadSleepTime field through reflection, because the class offers no
    // setter; the test still expects its result within the 2000 ms sleep that follows.
    Field field = RMAppTimeOutService.class.getDeclaredField("threadSleepTime");
    field.setAccessible(true);
    field.set(manager, 5000L);
    ConcurrentMap<ApplicationId, RMApp> rmApps =
        new ConcurrentHashMap<ApplicationId, RMApp>();
    ApplicationId appId = Mockito.mock(ApplicationId.class);
    // Timeout "1" with a submit time 2000 ms in the past is the one case expected to trigger
    // handle once, since Mockito.verify defaults to exactly one call.
    RMApp app = getRMApp("1", System.currentTimeMillis() - 2000,
        RMAppState.SUBMITTED);
    Mockito.when(app.getApplicationId()).thenReturn(appId);
    rmApps.put(appId, app);
    Mockito.when(context.getRMApps()).thenReturn(rmApps);
    manager.start();
    // Gives the service's background work time to scan the map before the handler is checked.
    Thread.sleep(2000);
    Mockito.verify(context.getDispatcher().getEventHandler()).handle(
        Mockito.anyObject());
  }

  @Test
  public void testRMAppTimeOutWhenTimeOutIsNotConfigured() throws Exception {
    Field field = RMAppTimeOutService.class.getDeclaredField("threadSleepTime");
    field.setAccessible(true);
    field.set(manager, 5000L);
    ConcurrentMap<ApplicationId, RMApp> rmApps =
        new ConcurrentHashMap<ApplicationId, RMApp>();
    ApplicationId appId = Mockito.mock(ApplicationId.class);
    // A null value from getExecExpireTime stands for an app with no timeout set, which must send
    // no event.
    RMApp app = getRMApp(null, System.currentTimeMillis() - 2000,
        RMAppState.SUBMITTED);
    Mockito.when(app.getApplicationId()).thenReturn(appId);
    rmApps.put(appId, app);
    Mockito.when(context.getRMApps()).thenReturn(rmApps);
    manager.start();
    Thread.sleep(2000);
    Mockito.verifyZeroInteractions(context.getDispatcher().getEventHandler());
  }

  @Test
  public void testRMAppTimeOutWhenTimeOutDidNotOccur() throws Exception {
    // This test leaves threadSleepTime at whatever value init set.
    ConcurrentMap<ApplicationId, RMApp> rmApps =
        new ConcurrentHashMap<ApplicationId, RMApp>();
    ApplicationId appId = Mockito.mock(ApplicationId.class);
    // Timeout "10" with the submit time set to now is not yet reached, so no event is expected.
    RMApp app = getRMApp("10", System.currentTimeMillis(), RMAppState.SUBMITTED);
    Mockito.when(app.getApplicationId()).thenReturn(appId);
    rmApps.put(appId, app);
    Mockito.when(context.getRMApps()).thenReturn(rmApps);
    manager.start();
    Thread.sleep(2000);
    Mockito.verifyZeroInteractions(context.getDispatcher().getEventHandler());
  }

  @Test
  public void testRMAppTimeOutWhenAppHasFinished() throws Exception {
    Field field = RMAppTimeOutService.class.getDeclaredField("threadSleepTime");
    field.setAccessible(true);
    field.set(manager, 5000L);
    ConcurrentMap<ApplicationId, RMApp> rmApps =
        new ConcurrentHashMap<ApplicationId, RMApp>();
    ApplicationId appId = Mockito.mock(ApplicationId.class);
    // The app is already FINISHED, so no event is expected even though a timeout is set.
    RMApp app =
        getRMApp("10", System.currentTimeMillis(), RMAppState.FINISHED);
    Mockito.when(app.getApplicationId()).thenReturn(appId);
    rmApps.put(appId, app);
    Mockito.when(context.getRMApps()).thenReturn(rmApps);
    manager.start();
    Thread.sleep(2000);
    Mockito.verifyZeroInteractions(context.getDispatcher().getEventHandler());
  }

  @Test
  public void testRMAppTimeOutIsConfiguredWrongly() throws Exception {
    Field field = RMAppTimeOutService.class.getDeclaredField("threadSleepTime");
    field.setAccessible(true);
    field.set(manager, 5000L);
    ConcurrentMap<ApplicationId, RMApp> rmApps =
        new ConcurrentHashMap<ApplicationId, RMApp>();
    ApplicationId appId = Mockito.mock(ApplicationId.class);
    // "abc" cannot be read as a number; the service is expected to skip the app rather than send
    // an event.
    RMApp app = getRMApp("abc", System.currentTimeMillis(),
        RMAppState.SUBMITTED);
    Mockito.when(app.getApplicationId()).thenReturn(appId);
    rmApps.put(appId, app);
    Mockito.when(context.getRMApps()).thenReturn(rmApps);
    manager.start();
    Thread.sleep(2000);
    Mockito.verifyZeroInteractions(context.getDispatcher().getEventHandler());
  }

  /**
   * Chains context to dispatcher to handler so that context.getDispatcher().getEventHandler()
   * returns the same mock in every verify call.
   */
  private RMContext getRMContext() {
    RMContext context = Mockito.mock(RMContext.class);
    Dispatcher dispatcher = Mockito.mock(Dispatcher.class);
    EventHandler handler = Mockito.mock(EventHandler.class);
    Mockito.when(context.getDispatcher()).thenReturn(dispatcher);
    Mockito.when(dispatcher.getEventHandler()).thenReturn(handler);
    return context;
  }

  /**
   * Builds a mocked app whose submission context returns the given timeout string, along with the
   * given submit time and state.
   */
  private RMApp getRMApp(String timeout, long subTime, RMAppState state) {
    RMApp app = Mockito.mock(RMApp.class);
    ApplicationSubmissionContext subCon =
        Mockito.mock(ApplicationSubmissionContext.class);
    Mockito.when(app.getApplicationSubmissionContext()).thenReturn(subCon);
    Mockito.when(subCon.getExecExpireTime()).thenReturn(timeout);
    Mockito.when(app.getSubmitTime()).thenReturn(subTime);
    Mockito.when(app.getState()).thenReturn(state);
    return app;
  }
}
