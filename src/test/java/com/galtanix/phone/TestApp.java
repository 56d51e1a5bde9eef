package com.galtanix.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.galtanix.phone.rnwebrtc.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Starts the app as Android does and reads what it logged: settled promises and JS events. */
public final class TestApp {
  private TestApp() {}

  /** Launches MainActivity, whose start creates the React context, and clears the log. */
  public static MainActivity launch() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLog.clear();
    return activity;
  }

  public static ReactContext react() {
    return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
        .getReactInstanceManager().getCurrentReactContext();
  }

  public static List<String> logs(String tag) {
    return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
  }

  /** The events emitted to JS under this name, each as "name data". */
  public static List<String> events(String name) {
    return logs(ReactContext.EVENT_TAG).stream().filter(m -> m.startsWith(name + " "))
        .collect(Collectors.toList());
  }

  public static List<String> promises() {
    return logs(PromiseImpl.TAG);
  }

  /** The app's process leaves the foreground, as when the user switched away. */
  public static void moveToBackground() {
    Context app = RuntimeEnvironment.getApplication();
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
        app.getPackageName(), Process.myPid(), null);
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(Collections.singletonList(process));
  }

  /** Waits up to 10 s for work on the app's own threads. */
  public static void await(String what, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    assertTrue(what + " " + logs(ReactContext.EVENT_TAG) + promises(), condition.getAsBoolean());
  }
}
