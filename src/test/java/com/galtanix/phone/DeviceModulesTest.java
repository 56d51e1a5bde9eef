/*
 * Runs the app under Robolectric through TestApp and checks several device-facing native modules
 * by their visible effects: tones played, window flags, activities started, settled promises, JS
 * events, and the crash record. Each test gets a new MainActivity and its React context. TestApp
 * clears the log at launch, so a test reads only the events and promises it caused itself.
 */
package com.galtanix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.galtanix.phone.appfontscale.AppFontScaleModule;
import com.galtanix.phone.dialpadtone.DialpadToneModule;
import com.galtanix.phone.permission.PermissionServiceModule;
import com.galtanix.phone.rnwebrtc.MainActivity;
import com.galtanix.phone.rnwebrtc.YunPhoneUncaughtExceptionHandler;
import com.galtanix.phone.screensecure.ScreenSecureModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.stream.Collectors;

/** Dialpad tone, font scale, screen secure, permissions, window mode and the crash record. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest {
  private MainActivity activity;
  private ReactContext react;

  @Before
  public void start() {
    // The activity must be launched first, because its start creates the React context that
    // react() reads.
    activity = TestApp.launch();
    react = TestApp.react();
  }

  @Test
  public void dialpadPlaysDigitTonesAndIgnoresUnknownKeys() {
    DialpadToneModule tone = react.getNativeModule(DialpadToneModule.class);
    tone.play("1", false);
    tone.play("#", true);
    tone.play("x", false);
    // "x" maps to no tone, so only two tones are played; "#" produces TONE_DTMF_P.
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    assertEquals(ToneGenerator.TONE_DTMF_1, ShadowToneGenerator.getPlayedTones().get(0).type());
    assertEquals(ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(1).type());
  }

  @Test
  public void fontScaleFollowsTheSystem() {
    RuntimeEnvironment.setFontScale(1.3f);
    assertEquals(1.3, react.getNativeModule(AppFontScaleModule.class).getSystemFontScale(), 0.001);
  }

  @Test
  public void screenSecureTogglesFlagSecure() {
    ScreenSecureModule secure = react.getNativeModule(ScreenSecureModule.class);
    secure.enable();
    // Idling the main looper runs any posted work before the window flags are read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    secure.disable();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void permissionCallsStartTheirSettingsScreens() {
    PermissionServiceModule permission = react.getNativeModule(PermissionServiceModule.class);
    permission.openNotificationReadSet();
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());

    // Changing Build.MANUFACTURER makes openAutoRunSet pick the vendor's settings app:
    // com.miui.securitycenter for Xiaomi and com.oppo.safe for OPPO.
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
    permission.openAutoRunSet(new PromiseImpl("openAutoRunSet"));
    assertEquals("com.miui.securitycenter",
        shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OPPO");
    permission.openAutoRunSet(new PromiseImpl("openAutoRunSet"));
    assertEquals("com.oppo.safe",
        shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

    permission.checkBatteryWhiteList(new PromiseImpl("checkBatteryWhiteList"));
    Intent request = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
    // Exactly one checkBatteryWhiteList promise is expected, resolved false, while the request to
    // ignore battery optimizations is also started.
    assertEquals("[checkBatteryWhiteList resolved: false]", TestApp.promises().stream()
        .filter(m -> m.startsWith("checkBatteryWhiteList")).collect(Collectors.toList())
        .toString());
  }

  @Test
  public void windowModeChangesReachJs() {
    // Multi-window is reported first and picture-in-picture second. Each event carries its own
    // reason and shows only the mode that changed as true.
    activity.onMultiWindowModeChanged(true, new Configuration());
    activity.onPictureInPictureModeChanged(true, new Configuration());
    assertEquals("[com.galtanix.phone.windowDisplayModeChanged "
            + "{reason=multiWindow, isMultiWindow=true, isPictureInPicture=false}, "
            + "com.galtanix.phone.windowDisplayModeChanged "
            + "{reason=pip, isMultiWindow=false, isPictureInPicture=true}]",
        ShadowLog.getLogsForTag(ReactContext.EVENT_TAG).stream().map(l -> l.msg)
            .collect(Collectors.toList()).toString());
  }

  @Test
  public void uncaughtExceptionLeavesTheCrashFile() {
    // Before the crash no pending record exists: it is either null or empty.
    assertFalse(YunPhoneUncaughtExceptionHandler.readPendingCrash(activity) != null
        && !YunPhoneUncaughtExceptionHandler.readPendingCrash(activity).isEmpty());
    // The default handler is expected to be the one the application installed in onCreate.
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    try {
      handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    } catch (RuntimeException rethrownByPrevious) {
      // the previous handler may rethrow; the record is written before it runs
    }
    String crash = YunPhoneUncaughtExceptionHandler.readPendingCrash(activity);
    // The crash text is passed as the failure message, so a mismatch shows the whole record.
    assertTrue(crash, crash.contains("exception=java.lang.IllegalStateException"));
    assertTrue(crash.contains("message=boom"));
  }
}
