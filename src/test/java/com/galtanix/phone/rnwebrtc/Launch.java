package com.galtanix.phone.rnwebrtc;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does, under Robolectric: the application from the manifest, then
 * MainActivity with the intent given as arguments: [URI [content]] for the start, and after
 * "--new" [URI [content]] handed to the running activity. tel: URIs are dialled, others viewed.
 * Prints the screen, the registered native modules and the events emitted to JS.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  public static void main(String[] args) {
    System.setProperty("launch.args", String.join("\u0001", args));
    System.exit(new JUnitCore().run(Launch.class).wasSuccessful() ? 0 : 1);
  }

  private static Intent intentOf(String[] args, int from) {
    if (args.length <= from || args[from].isEmpty() || args[from].equals("--new")) {
      return null;
    }
    Uri uri = Uri.parse(args[from]);
    Intent intent = new Intent("tel".equals(uri.getScheme()) ? Intent.ACTION_DIAL
        : Intent.ACTION_VIEW, uri);
    if (args.length > from + 1 && !args[from + 1].equals("--new")) {
      intent.putExtra("content", args[from + 1]);
    }
    return intent;
  }

  private static void printViews(View view, String indent) {
    System.out.println(indent + view.getClass().getSimpleName()
        + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }

  @Test
  public void launch() {
    ShadowLog.stream = System.out;
    String[] args = System.getProperty("launch.args", "").split("\u0001");
    Intent start = intentOf(args, 0);
    ActivityController<MainActivity> controller = start == null
        ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(
            MainActivity.class, start);
    controller.setup();
    int next = java.util.Arrays.asList(args).indexOf("--new");
    if (next >= 0 && intentOf(args, next + 1) != null) {
      controller.newIntent(intentOf(args, next + 1));
    }
    System.out.println("== screen");
    printViews(controller.get().getWindow().getDecorView().findViewById(android.R.id.content), "");
    System.out.println("== native modules");
    for (NativeModule module : ((ReactApplication) RuntimeEnvironment.getApplication())
        .getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
        .getNativeModules()) {
      System.out.println(module.getName());
    }
  }
}
