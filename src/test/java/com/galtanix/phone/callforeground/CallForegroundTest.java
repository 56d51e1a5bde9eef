/*
 * Exercises the call and keep-alive foreground services through YunPhoneForegroundModule,
 * IncomingRingJsWake and the static entry points of CallForegroundService. Each request leaves a
 * started-service Intent in the shadow queue, and deliver() or a direct onStartCommand plays it
 * into a service as the system would. State that later steps read is static: the running flag, the
 * active ring id, whether a JS hang-up may stop the ring, and the recently ended calls. Intents
 * are consumed in the order they were sent, and a stop is delivered to the same service instance
 * that was started, so that instance releases its wake lock and foreground state.
 */
package com.galtanix.phone.callforeground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.PowerManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.galtanix.phone.TestApp;
import com.galtanix.phone.voippush.VendorVoipRingKeepalive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/** Call and keep-alive foreground services driven from YunPhoneForegroundModule and the ring wake. */
@RunWith(RobolectricTestRunner.class)
public class CallForegroundTest {
  private Application app;
  private YunPhoneForegroundModule module;

  @Before
  public void start() {
    // The app and React context are launched first, because the module is looked up from the
    // running React instance.
    TestApp.launch();
    app = RuntimeEnvironment.getApplication();
    module = TestApp.react().getNativeModule(YunPhoneForegroundModule.class);
  }

  /** Delivers the next intent the app sent to a service, as Android would. */
  private <T extends Service> T deliver(Class<T> type) {
    // getNextStartedService removes the oldest queued start, so deliver has to be called once per
    // start request, in order.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // The service is created, then started directly with start id 1; later stops use higher ids on
    // the same instance.
    T service = Robolectric.buildService(type, intent).create().get();
    service.onStartCommand(intent, 0, 1);
    // Idles the main looper so work the service posted on start, such as acquiring the wake lock,
    // has run before the asserts.
    shadowOf(Looper.getMainLooper()).idle();
    return service;
  }

  /**
   * Joins every settled promise with "; ", so one string comparison checks both the results and
   * their order.
   */
  private static String promises() {
    return String.join("; ", TestApp.promises());
  }

  @Test
  public void ringForegroundHoldsTheWakeLockStopsOnJsHangupAndAnswerPromotesIt() {
    module.startCallForeground(423, "YunPhone来电", "13800000000", false, "ring-1", new PromiseImpl("start"));
    CallForegroundService service = deliver(CallForegroundService.class);
    Notification shown = shadowOf(service).getLastForegroundNotification();
    assertEquals("13800000000", shadowOf(shown).getContentText().toString());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // The ring id passed to startCallForeground becomes the active ring.
    assertEquals("ring-1", CallForegroundService.getActiveIncomingRingUuid());
    assertTrue(CallForegroundService.isIncomingRingStoppableByJsHangup());

    // Another call's hang-up leaves this ring alone; its own hang-up stops it.
    IncomingRingJsWake.onHangup(app, "ring-2");
    // A hang-up for another ring id queues no stop Intent.
    assertNull(shadowOf(app).getNextStartedService());
    IncomingRingJsWake.onHangup(app, "RING-1");
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(CallForegroundService.ACTION_STOP, stop.getAction());
    // The stop goes to the same instance, which leaves foreground and releases its wake lock.
    service.onStartCommand(stop, 0, 2);
    assertFalse(CallForegroundService.isCallForegroundRunning());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(IncomingRingJsWake.isCallEndedRecently("ring-1"));

    // Answering turns a ring into the call with the microphone, which a JS hang-up cannot stop.
    module.startCallForeground(423, "YunPhone来电", "13800000001", false, "ring-3", new PromiseImpl("start"));
    service = deliver(CallForegroundService.class);
    // Promotion queues an Intent with include_microphone_fg set, asking for the microphone
    // foreground type.
    CallForegroundService.promoteToAnsweredCallWithMicrophone(app, "YunPhone通话中", "13800000001");
    Intent promote = shadowOf(app).getNextStartedService();
    assertTrue(promote.getBooleanExtra("include_microphone_fg", false));
    service.onStartCommand(promote, 0, 3);
    assertTrue(CallForegroundService.isCallForegroundRunning());
    // After promotion a JS hang-up can no longer stop the service, and the active ring id is
    // cleared.
    assertFalse(CallForegroundService.isIncomingRingStoppableByJsHangup());
    assertNull(CallForegroundService.getActiveIncomingRingUuid());
    assertEquals("start resolved: null; start resolved: null", promises());
    // Stops the service so the static running state is clear for later tests.
    CallForegroundService.requestStop(app);
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
  }

  /** The bridge registers each module's methods by name, and refuses a name given twice. */
  @Test
  public void everyJsMethodHasItsOwnName() {
    // Collects the @ReactMethod names of each registered module; Set.add returns false on a
    // repeat, so an overloaded JS method fails with "module.method" as its message.
    for (NativeModule jsModule : TestApp.react().getNativeModules()) {
      Set<String> names = new HashSet<>();
      for (Method method : jsModule.getClass().getMethods()) {
        if (method.isAnnotationPresent(ReactMethod.class)) {
          assertTrue(jsModule.getName() + "." + method.getName(), names.add(method.getName()));
        }
      }
    }
  }

  @Test
  public void ringKeepaliveStartedAfterTheAnswerKeepsTheAnsweredCall() {
    // The call is answered without a preceding ring, so the service starts straight in the
    // answered-call mode.
    CallForegroundService.promoteToAnsweredCallWithMicrophone(app, "YunPhone通话中", "13800000001");
    CallForegroundService service = deliver(CallForegroundService.class);
    // The ring keep-alive arrives after the answer; delivering its Intent must not change the
    // service back to a ring.
    VendorVoipRingKeepalive.start(app, "13800000001", "o-1");
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    // The foreground type stays phone call combined with microphone.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        service.getForegroundServiceType());
    assertFalse(CallForegroundService.isIncomingRingStoppableByJsHangup());
    CallForegroundService.requestStop(app);
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
  }

  @Test
  public void hangupBeforeTheRingServiceStartsStopsItWhenItReportsTheRing() {
    // In the background, onRing starts the call service itself.
    TestApp.moveToBackground();
    IncomingRingJsWake.onRing(app, "13800000000", "ring-9");
    // The hang-up comes before the service has handled its start Intent.
    IncomingRingJsWake.onHangup(app, "ring-9");
    CallForegroundService service = deliver(CallForegroundService.class);
    // When the service reports the ring it finds the call already ended and queues its own stop
    // for "ring-9".
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(CallForegroundService.ACTION_STOP, stop.getAction());
    assertEquals("ring-9", stop.getStringExtra("ring_uuid"));
    service.onStartCommand(stop, 0, 2);
    assertFalse(CallForegroundService.isCallForegroundRunning());
    // The ended call does not ring again.
    IncomingRingJsWake.onRing(app, "13800000000", "ring-9");
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void keepAliveShowsItsNotificationAndStopAllStopsBothServices() {
    module.startKeepAliveForeground("YunPhone运行中", "保持后台运行", new PromiseImpl("keep"));
    KeepAliveForegroundService keep = deliver(KeepAliveForegroundService.class);
    Notification shown = shadowOf(keep).getLastForegroundNotification();
    // The keep-alive notification uses its own channel, created with IMPORTANCE_MIN.
    assertEquals("YunPhone-keepalive-v3", shown.getChannelId());
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(NotificationManager.IMPORTANCE_MIN,
        nm.getNotificationChannel("YunPhone-keepalive-v3").getImportance());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    // stopAllForeground queues two stops, the call service's first and then the keep-alive's; only
    // the second is delivered, because no call service runs.
    module.stopAllForeground(new PromiseImpl("stopAll"));
    assertEquals(CallForegroundService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    Intent keepStop = shadowOf(app).getNextStartedService();
    assertEquals(KeepAliveForegroundService.ACTION_STOP, keepStop.getAction());
    keep.onStartCommand(keepStop, 0, 2);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    // Both promises resolve with null, in the order they were made.
    assertEquals("keep resolved: null; stopAll resolved: null", promises());
  }

  @Test
  public void stoppingWithNoServiceRunningResolves() {
    // With nothing running, the stop Intent still creates the service, which stops itself and
    // resolves the promise.
    module.stopCallForeground(423, new PromiseImpl("stop"));
    CallForegroundService service = deliver(CallForegroundService.class);
    assertFalse(CallForegroundService.isCallForegroundRunning());
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertEquals("stop resolved: null", promises());
  }

  @Test
  public void freezeProbeDumpsAProfileWhenTheJsThreadStalls() throws Exception {
    module.setJsFreezeProbeEnabled(true, new PromiseImpl("probe"));
    ReactContext react = TestApp.react();
    CountDownLatch frozen = new CountDownLatch(1);
    // Blocks the JS queue thread on a latch until the finally block, so the probe sees the thread
    // stall.
    react.runOnJSQueueThread(() -> {
      try {
        frozen.await();
      } catch (InterruptedException ignored) {
      }
    });
    try {
      // Six steps of two seconds move the shadow clock 12 s, and each 100 ms real sleep gives the
      // probe's thread time to run.
      for (int i = 0; i < 6; i++) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Thread.sleep(100);
      }
      // Exactly one .cpuprofile dump lands in the external files directory, although the stall
      // spans several probe checks.
      File[] dumps = app.getExternalFilesDir(null).listFiles((d, n) -> n.endsWith(".cpuprofile"));
      assertEquals(1, dumps.length);
    } finally {
      // The latch is released before the probe is disabled, so the JS thread is freed even when
      // the assertion fails.
      frozen.countDown();
      module.setJsFreezeProbeEnabled(false, new PromiseImpl("probe"));
    }
  }

  @Test
  public void keepAliveWakeLockFollowsItsConfigurationAndJsCalls() {
    module.startKeepAliveForeground("YunPhone运行中", "保持后台运行", new PromiseImpl("keep"));
    deliver(KeepAliveForegroundService.class);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    // releaseKeepAliveCpuWakeLock frees the lock once the looper runs.
    module.releaseKeepAliveCpuWakeLock(new PromiseImpl("release"));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(lock.isHeld());

    // Configuring a 1000 ms timeout and showing the notification takes the lock again; idling 1100
    // ms passes the timeout, so it is released.
    module.configureKeepAliveWakeLock(true, 1000, new PromiseImpl("config"));
    module.showKeepAliveNotification("YunPhone运行中", "保持后台运行", false, new PromiseImpl("show"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(lock.isHeld());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertFalse(lock.isHeld());

    // Marked as "c-9" and found as "C-9", so ended-call ids are compared without regard to case.
    module.markIncomingCallEnded("c-9", new PromiseImpl("ended"));
    assertTrue(IncomingRingJsWake.isCallEndedRecently("C-9"));
    module.configureKeepAliveWakeLock(true, 300_000, new PromiseImpl("config"));
  }
}
