/*
 * Drives the vendor VoIP path under Robolectric, with Build.MANUFACTURER swapped for each test. A
 * ring payload reaches the OPPO or vivo adapter, which names the caller from an encrypted contacts
 * database and reports the call to CallKitManager. User actions on that call are then checked as
 * events reaching JS and as foreground-service starts and stops. storeContact must run before a
 * ring for a name to be found, and awaitReported follows each ring before the reported call is
 * inspected. Promise outcomes are read back as strings through TestApp.promises().
 */
package com.galtanix.phone.voippush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galtanix.phone.TestApp.events;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.PromiseImpl;
import com.galtanix.phone.TestApp;
import com.galtanix.phone.callforeground.CallForegroundService;
import com.galtanix.phone.push.OppoCallkitPushMessageService;
import com.heytap.msp.push.service.DataMessageCallbackService;
import com.heytap.msp.push.service.EnhancedDataMessageService;
import com.oblador.keychain.PrefsStorage;
import com.oblador.keychain.SecurityLevel;
import com.oblador.keychain.cipherStorage.CipherStorage;
import com.oblador.keychain.cipherStorage.CipherStorageKeystoreAesCbc;
import com.voip.service.CallKitManager;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Vendor VoIP calls on OPPO and vivo devices, the caller lookup and VoipPushModule. */
@RunWith(RobolectricTestRunner.class)
public class VoipPushTest {
  /**
   * Serves both as the secret sealed into the keychain and as the SQLCipher passphrase of the
   * contacts database, so the two always match.
   */
  private static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
  /**
   * Read once per test instance so restoreDevice can put back the value the tests overwrite
   * through reflection.
   */
  private final String manufacturer = Build.MANUFACTURER;
  private Application app;
  private VoipPushModule module;

  @Before
  public void start() {
    TestApp.launch();
    app = RuntimeEnvironment.getApplication();
    // The module is taken from the React context that TestApp.launch builds, so launch has to come
    // first.
    module = TestApp.react().getNativeModule(VoipPushModule.class);
  }

  @After
  public void restoreDevice() {
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
  }

  /** The company contacts database, its key in the keychain and the account domain. */
  private void storeContact(String domain, String number, String name) throws Exception {
    // Sealed under DbEncKeyReader's keychain service with username "db", then stored the way the
    // keychain library keeps entries, so the reader finds it through the normal keychain path.
    CipherStorage.EncryptionResult sealed = new CipherStorageKeystoreAesCbc()
        .encrypt(DbEncKeyReader.KEYCHAIN_SERVICE, "db", KEY, SecurityLevel.ANY);
    // The sealed username and password go in Base64 under the service's keys; commit rather than
    // apply makes them readable before the ring starts.
    app.getSharedPreferences(PrefsStorage.KEYCHAIN_DATA, Context.MODE_PRIVATE).edit()
        .putString(PrefsStorage.getKeyForUsername(DbEncKeyReader.KEYCHAIN_SERVICE),
            Base64.encodeToString(sealed.username, Base64.DEFAULT))
        .putString(PrefsStorage.getKeyForPassword(DbEncKeyReader.KEYCHAIN_SERVICE),
            Base64.encodeToString(sealed.password, Base64.DEFAULT))
        .commit();
    // SQLCipher's openOrCreateDatabase needs the databases folder to exist; on a fresh Robolectric
    // app it may not.
    app.getDatabasePath("hb_yunphone_enc.db").getParentFile().mkdirs();
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
        app.getDatabasePath("hb_yunphone_enc.db").getPath(), KEY, null);
    db.execSQL("CREATE TABLE yun_dep (domain TEXT, type INTEGER, dem_name TEXT, dem_number TEXT,"
        + " dem_phone TEXT, dem_ani TEXT, dem_order INTEGER)", new Object[0]);
    // One contact row: the given domain, name and number, type 1, empty phone and ani, order 1.
    db.execSQL("INSERT INTO yun_dep VALUES (?, 1, ?, ?, '', '', 1)", new Object[] {domain, name, number});
    db.close();
    // The account domain is written to match the row's domain. Both tests that call this use "d1"
    // for each.
    VoipColdStartPrefs.writeDomain(app, domain);
  }

  /**
   * Delivers the payload the way an OPPO callkit push does, by starting the push service with
   * EXTRA_CALLKIT set and the JSON as content.
   */
  private void ring(String uuid, String number) throws InterruptedException {
    Intent callkit = new Intent(app, OppoCallkitPushMessageService.class)
        .putExtra(EnhancedDataMessageService.EXTRA_CALLKIT, true)
        .putExtra(DataMessageCallbackService.EXTRA_CONTENT, "{\"callstatus\":\"ring\",\"channel_uuid\":\""
            + uuid + "\",\"caller_id_number\":\"" + number + "\",\"voip_push\":1}");
    // Runs onCreate and then onStartCommand with flags 0 and startId 1, as the system would for a
    // first start.
    Robolectric.buildService(OppoCallkitPushMessageService.class, callkit).create().startCommand(0, 1);
    awaitReported(uuid);
  }

  /** The adapters report on their own thread. */
  private static void awaitReported(String uuid) throws InterruptedException {
    // Polls for up to 500 × 10 ms, about 5 s, and returns either way; a call that never arrives
    // only shows up in the checks that follow.
    for (int i = 0; i < 500 && CallKitManager.getInstance().getReportedCall(uuid) == null; i++) {
      Thread.sleep(10);
    }
    // The extra pause and the main-looper idle let any work the adapter posted to the main thread
    // run before the test inspects the result.
    Thread.sleep(50);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Normal ringer mode with the ring volume up, so the app's ring alert plays. */
  private void ringerAudible() {
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    // Ring stream volume 5 is nonzero, so the alert is not held back by a silent stream.
    audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
  }

  private static String promises() {
    // Each entry has PromiseImpl's "label resolved: value" form, joined with "; ", so tests can
    // match a run of outcomes as one string.
    return String.join("; ", TestApp.promises());
  }

  @Test
  public void oppoCallShowsTheContactNameAndEachUserActionReachesJs() throws Exception {
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OPPO");
    storeContact("d1", "13800000000", "张三");
    module.getCapabilities(new PromiseImpl("caps"));
    // The joined promises are also the failure message, so a wrong vendor shows what was resolved.
    assertTrue(promises(), promises().contains("voipPushVendor=OPPO"));

    ring("o-1", "13800000000");
    CallKitManager kit = CallKitManager.getInstance();
    assertNotNull(kit.getReportedCall("o-1"));
    // 13800000000 matches the stored contact, so the reported user name carries the contact's
    // name, not only the number.
    assertTrue(kit.getReportedCall("o-1").getUserName(), kit.getReportedCall("o-1").getUserName().contains("张三"));

    assertEquals("o-1", VoipColdStartPrefs.readActiveRingPayload(app).getString("channel_uuid"));
    kit.userAnswer("o-1");
    // Answering may start other services first; the loop skips to the start that asks for the
    // microphone foreground type. If none does, promote ends null and the next line fails.
    Intent promote = shadowOf(app).getNextStartedService();
    while (promote != null && !promote.getBooleanExtra("include_microphone_fg", false)) {
      promote = shadowOf(app).getNextStartedService();
    }
    assertEquals(CallForegroundService.class.getName(), promote.getComponent().getClassName());
    kit.userChangeAudioRoute("o-1", CallAudioRouteManager.callKitRouteFromName("speaker"));
    kit.userMute("o-1", true);
    kit.userHangUp("o-1");
    shadowOf(Looper.getMainLooper()).idle();
    // After hang-up and a looper idle, the scan looks for the CallForegroundService stop action
    // among the later service starts.
    Intent stop = shadowOf(app).getNextStartedService();
    while (stop != null && !CallForegroundService.ACTION_STOP.equals(stop.getAction())) {
      stop = shadowOf(app).getNextStartedService();
    }
    assertNotNull("call foreground stopped", stop);
    assertEquals(null, VoipColdStartPrefs.readActiveRingPayload(app));
    // Exactly two action events, answer then hang-up; route and mute go out as events of their
    // own.
    assertEquals(2, events(VendorVoipPushRegistry.EVENT_ACTION).size());
    assertTrue(events(VendorVoipPushRegistry.EVENT_ACTION).get(0).contains("ACCEPT"));
    assertTrue(events(VendorVoipPushRegistry.EVENT_ACTION).get(1).contains("ACTIVE_HANGUP"));
    assertTrue(events(VendorVoipPushRegistry.EVENT_AUDIO_ROUTE).get(0).contains("route=speaker"));
    assertTrue(events(VendorVoipPushRegistry.EVENT_MUTE).get(0).contains("muted=true"));
    // Every event on the yunphone_voip channel must name the vendor call, so JS can match it to
    // o-1.
    for (String e : events("yunphone_voip")) {
      assertTrue(e, e.contains("vendorCallUuid=o-1"));
    }
  }

  @Test
  public void vivoUnknownNumberFallsBackToTheNumber() throws Exception {
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "vivo");
    // The ringer is made audible so isPlaying below reflects the alert and not a muted device.
    ringerAudible();
    storeContact("d1", "13800000000", "张三");
    module.getCapabilities(new PromiseImpl("caps"));
    assertTrue(promises(), promises().contains("voipPushVendor=VIVO"));
    // The vivo adapter is called directly with a number that is not in the contacts, so the user
    // name falls back to 13900000000.
    VivoVoipPushAdapter.getInstance().handleIncomingMessage(app, new JSONObject(
        "{\"callstatus\":\"ring\",\"channel_uuid\":\"v-1\",\"caller_id_number\":\"13900000000\",\"voip_push\":1}"), "v-1");
    awaitReported("v-1");
    assertTrue(CallKitManager.getInstance().getReportedCall("v-1").getUserName().contains("13900000000"));
    assertTrue(VendorVoipRingAlert.isPlaying());
    CallKitManager.getInstance().userReject("v-1");
    shadowOf(Looper.getMainLooper()).idle();
    // Rejecting the call must stop the ring alert and reach JS as DECLINE.
    assertFalse(VendorVoipRingAlert.isPlaying());
    assertTrue(events(VendorVoipPushRegistry.EVENT_ACTION).get(0).contains("DECLINE"));
  }

  @Test
  public void hangupDuringTheCallerLookupLeavesNoCallRinging() throws Exception {
    String[] vendors = {"OPPO", "vivo"};
    for (String vendor : vendors) {
      ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", vendor);
      VendorVoipPushCapability adapter = vendor.equals("OPPO")
          ? OppoVoipPushAdapter.getInstance() : VivoVoipPushAdapter.getInstance();
      // The adapter's private voipHandler is read by reflection and blocked by a task that waits
      // on the latch. The ring and the hangup therefore both arrive while work queued on that
      // handler is still waiting.
      Handler voip = ReflectionHelpers.getField(adapter, "voipHandler");
      CountDownLatch lookup = new CountDownLatch(1);
      voip.post(() -> {
        try {
          lookup.await();
        } catch (InterruptedException ignored) {
        }
      });
      String uuid = "h-" + vendor;
      adapter.handleIncomingMessage(app, new JSONObject(
          "{\"callstatus\":\"ring\",\"channel_uuid\":\"" + uuid
          + "\",\"caller_id_number\":\"13900000000\",\"voip_push\":1}"), uuid);
      adapter.handleIncomingMessage(app, new JSONObject(
          "{\"callstatus\":\"hangup\",\"channel_uuid\":\"" + uuid + "\"}"), uuid);
      // Releasing the latch lets the queued work run. Because a Handler runs posts in order, the
      // done task counts down only after everything queued before it.
      lookup.countDown();
      CountDownLatch done = new CountDownLatch(1);
      voip.post(done::countDown);
      assertTrue(done.await(5, TimeUnit.SECONDS));
      shadowOf(Looper.getMainLooper()).idle();
      // The check runs for each vendor in turn: after a hangup that came during the lookup,
      // neither a reported call nor a stored ring payload may remain.
      assertNull(vendor, CallKitManager.getInstance().getReportedCall(uuid));
      assertNull(vendor, VoipColdStartPrefs.readActiveRingPayload(app));
    }
  }

  @Test
  public void withoutVendorSupportCallsResolveAndActionsStillReachJs() {
    // A manufacturer that is neither OPPO nor vivo leaves vendor support off.
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
    module.getCapabilities(new PromiseImpl("caps"));
    module.acceptCall("x", new PromiseImpl("accept"));
    module.endCall("", new PromiseImpl("end"));
    // This exact match assumes the list holds only this test's three entries, in order. Accepting
    // an unknown uuid and ending an empty one still resolve true.
    assertEquals("caps resolved: {isSupportVoipPush=0, voipPushVendor=NONE, vivoTransmissionOnly=false};"
        + " accept resolved: true; end resolved: true", promises());
    // The action receiver alone, with no vendor adapter involved, still produces an audio-route
    // event for JS.
    new VoipPushActionReceiver().onReceive(app, new Intent(VoipPushActionReceiver.ACTION_EARPIECE)
        .putExtra(VoipPushActionReceiver.EXTRA_VENDOR_CALL_UUID, "n-1"));
    assertTrue(events(VendorVoipPushRegistry.EVENT_AUDIO_ROUTE).get(0).contains("route=earpiece"));
  }

  @Test
  public void jsControlsTheRingAlertAndReportsRouteMuteAndConnectToTheCallKit() throws Exception {
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OPPO");
    ringerAudible();
    module.startIncomingRingAlert(new PromiseImpl("ring"));
    shadowOf(Looper.getMainLooper()).idle();
    // Start and stop are posted to the main looper, hence the idles before each check.
    assertTrue(module.isIncomingRingAlertActive());
    module.stopVendorVoipRingAlert(new PromiseImpl("stopRing"));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(module.isIncomingRingAlertActive());

    ring("o-2", "13700000000");
    CallKitManager kit = CallKitManager.getInstance();
    module.acceptCall("o-2", new PromiseImpl("accept"));
    module.onCallConnected("o-2", new PromiseImpl("connected"));
    shadowOf(Looper.getMainLooper()).idle();
    module.reportVendorVoipAudioRoute("o-2", "speaker", false, new PromiseImpl("route"));
    module.reportVendorVoipMute("o-2", true, new PromiseImpl("mute"));
    // Route, mute and connect from JS must be mirrored into the CallKitManager state of the
    // reported call.
    assertEquals(CallAudioRouteManager.callKitRouteFromName("speaker"), (int) kit.getAudioRoute("o-2"));
    assertEquals(Boolean.TRUE, kit.getMute("o-2"));
    assertEquals(5, kit.getReportedCall("o-2").getVoipCallState());
    module.endCall("o-2", new PromiseImpl("end"));
    shadowOf(Looper.getMainLooper()).idle();
    // endsWith checks the last seven outcomes in call order; entries left by the ring above may
    // come before them.
    assertTrue(promises(), promises().endsWith("ring resolved: true; stopRing resolved: true; accept resolved: true;"
        + " connected resolved: true; route resolved: true; mute resolved: true; end resolved: true"));
  }
}
