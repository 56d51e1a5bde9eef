/*
 * Drives the push layer through its entry points: vendor receivers and services get broadcasts or
 * start commands as the system would deliver them, PushServiceModule is called as JS would, and
 * PushMessageHandler is called directly. Results are read from JS events, promise logs, the
 * AsyncStorage value "androidNewMessage", posted notifications, queued service and activity
 * starts, and scheduled alarms. The AsyncStorage table is emptied before each test, since the
 * stored message would otherwise carry over between tests. Broadcasts are handled on the main
 * looper, so tests idle it before reading results.
 */
package com.galtanix.phone.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galtanix.phone.TestApp.events;
import static com.galtanix.phone.TestApp.logs;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.galtanix.phone.TestApp;
import com.galtanix.phone.callforeground.CallForegroundService;
import com.galtanix.phone.rnwebrtc.MainActivity;
import com.galtanix.phone.voippush.OppoCallKitHelper;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;
import com.heytap.msp.push.service.DataMessageCallbackService;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Push registration, incoming messages and calls, notifications and the periodic check. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private Application app;
  private PushServiceModule push;

  @Before
  public void start() {
    TestApp.launch();
    app = RuntimeEnvironment.getApplication();
    push = TestApp.react().getNativeModule(PushServiceModule.class);
    // Deletes every row of the AsyncStorage table, so readStorageValue starts from an empty store.
    ReactDatabaseSupplier.getInstance(app).get().delete("catalystLocalStorage", null, null);
  }

  /**
   * Builds a call payload with the given callstatus for channel "c-1", the id that later reaches
   * the call service as ring_uuid.
   */
  private static String ring(String status) {
    return "{\"callstatus\":\"" + status + "\",\"channel_uuid\":\"c-1\",\"caller_id_number\":\"13800000000\"}";
  }

  @Test
  public void registerResolvesTokenRecordsConsentAndArmsThePatrol() {
    assertFalse(PushPrivacyPrefs.isPrivacyAgreed(app));
    // Register resolves with a map holding token, otherType and otherToken, records privacy
    // consent and schedules an alarm.
    push.Register(new PromiseImpl("Register"));
    String resolved = logs(PromiseImpl.TAG).get(0);
    assertTrue(resolved, resolved.startsWith("Register resolved: {") && resolved.contains("token=")
        && resolved.contains("otherType=") && resolved.contains("otherToken="));
    assertTrue(PushPrivacyPrefs.isPrivacyAgreed(app));
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
  }

  @Test
  public void textPushReachesJs() {
    // setPackage limits the broadcast to the app's own receivers.
    app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
        .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "hello"));
    shadowOf(Looper.getMainLooper()).idle();
    List<String> pushes = events("com.galtanix.phone.push");
    assertEquals(1, pushes.size());
    assertTrue(pushes.get(0).contains("eventContent=hello"));
  }

  @Test
  public void incomingCallPushWakesTheCallServiceAndHangupStopsIt() {
    Intent ring = new Intent(app, OppoPushMessageService.class)
        .putExtra(DataMessageCallbackService.EXTRA_CONTENT, ring("ring"));
    // A ring delivered to the OPPO data-message service emits no JS event.
    Robolectric.buildService(OppoPushMessageService.class, ring).create().startCommand(0, 1);
    // A ring on the OPPO data channel is left to the callkit channel.
    assertTrue(events("com.galtanix.phone.push").isEmpty());

    // The app is in the background when the ring arrives.
    TestApp.moveToBackground();
    app.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION_TRANSMISSION)
        .setPackage(app.getPackageName())
        .putExtra(OpenClientPushMessageReceiver.EXTRA_MESSAGE, ring("ring")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, events("com.galtanix.phone.push").size());
    // The ring payload is stored as the new message, and the call service is started with the
    // channel id as its ring id.
    assertTrue(PushMessageHandler.readStorageValue(app, "androidNewMessage").contains("\"ring\""));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(CallForegroundService.class.getName(), started.getComponent().getClassName());
    assertEquals("c-1", started.getStringExtra("ring_uuid"));
    CallForegroundService service =
        Robolectric.buildService(CallForegroundService.class, started).create().startCommand(0, 1).get();
    assertTrue(CallForegroundService.isCallForegroundRunning());
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Starting the call service posts one notification, and the ring also launches MainActivity.
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
    assertEquals(MainActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    app.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION_TRANSMISSION)
        .setPackage(app.getPackageName())
        .putExtra(OpenClientPushMessageReceiver.EXTRA_MESSAGE, ring("hangup")));
    shadowOf(Looper.getMainLooper()).idle();
    Intent stop = shadowOf(app).getNextStartedService();
    // The hang-up payload queues the call service's stop action.
    assertEquals("com.galtanix.phone.callfg.CALL_STOP", stop.getAction());
    service.onStartCommand(stop, 0, 2);
    assertFalse(CallForegroundService.isCallForegroundRunning());
    // The hang-up also empties the stored message.
    assertEquals("", PushMessageHandler.readStorageValue(app, "androidNewMessage"));
  }

  @Test
  public void emptyAndMalformedPayloadsAreStillDeliveredButNotStored() {
    // An empty payload and a malformed payload each still emit a JS event, but neither is stored
    // nor starts a service.
    PushMessageHandler.handleIncomingMessage(app, "1", "t", "");
    PushMessageHandler.handleIncomingMessage(app, "2", "t", "{not json");
    assertEquals(2, events("com.galtanix.phone.push").size());
    assertEquals("", PushMessageHandler.readStorageValue(app, "androidNewMessage"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void showScreenPostsACallNotificationAndClearRemovesIt() {
    push.ShowScreen("13800000000");
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
    // The call notification carries a full-screen intent, and ClearNotification removes it.
    assertNotNull(shadowOf(nm).getAllNotifications().get(0).fullScreenIntent);
    push.ClearNotification();
    assertEquals(0, shadowOf(nm).getAllNotifications().size());
  }

  @Test
  public void ringModeMapsToTheAppCodes() {
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    push.getRingMode(new PromiseImpl("mode"));
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    push.getRingMode(new PromiseImpl("mode"));
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    push.getRingMode(new PromiseImpl("mode"));
    // Silent maps to 3, vibrate to 2 and normal to 1, in call order.
    assertEquals("[mode resolved: 3, mode resolved: 2, mode resolved: 1]", logs(PromiseImpl.TAG).toString());
  }

  @Test
  public void periodicAlarmEmitsAndRearms() {
    // The first alarm is scheduled with request code 7; the fired Intent carries the same
    // interval, event name and code, as the alarm's Intent would.
    NativePeriodicAlarmReceiver.scheduleFirst(app, 60_000L, "yunphone_native_periodic_tpns", 7);
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    Intent fired = new Intent(app, NativePeriodicAlarmReceiver.class)
        .putExtra(NativePeriodicAlarmReceiver.EXTRA_INTERVAL_MS, 60_000L)
        .putExtra(NativePeriodicAlarmReceiver.EXTRA_EVENT_NAME, "yunphone_native_periodic_tpns")
        .putExtra(NativePeriodicAlarmReceiver.EXTRA_REQUEST_CODE, 7);
    new NativePeriodicAlarmReceiver().onReceive(app, fired);
    assertEquals(1, events("yunphone_native_periodic_tpns").size());
    assertEquals(1, events(TpushMonitorDebugLog.EVENT_NAME).size());
    // Still exactly one alarm after onReceive, so rearming with the same request code replaces the
    // alarm rather than adding one.
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
  }

  @Test
  public void vendorPushWarmsUpAtColdStartOnlyAfterConsent() {
    String manufacturer = Build.MANUFACTURER;
    // MANUFACTURER is changed through reflection and restored in finally, so later tests see the
    // real value.
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OPPO");
    try {
      VivoPushBootstrap.onApplicationCreate(app);
      // Before consent, cold start logs that the vendor VoIP SDK warm-up was skipped.
      assertTrue(logs(VivoPushBootstrap.TAG).toString().contains("跳过厂商 VoIP SDK 预初始化"));
      push.Register(new PromiseImpl("Register"));
      // After Register records consent, the same cold-start call registers the OPPO callkit.
      VivoPushBootstrap.onApplicationCreate(app);
      assertTrue(OppoCallKitHelper.isCallKitRegistered());
    } finally {
      ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }
  }
}
