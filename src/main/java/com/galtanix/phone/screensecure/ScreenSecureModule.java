/*
 * Lets JavaScript, through the module name ScreenSecure, set or clear the secure-window flag on
 * whichever Activity is current when the call arrives.
 */
package com.galtanix.phone.screensecure;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * enable 设置 FLAG_SECURE，防止截屏和最近任务预览；
 * disable 清除 FLAG_SECURE。
 */
public class ScreenSecureModule extends ReactContextBaseJavaModule {

  public ScreenSecureModule(ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  public void enable() {
    Activity activity = getCurrentActivity();
    // With no current Activity the call does nothing and reports nothing back. The flag change is
    // posted to the UI thread, which owns the window.
    if (activity != null) {
      activity.runOnUiThread(() -> {
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      });
    }
  }

  @ReactMethod
  public void disable() {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      activity.runOnUiThread(() -> {
        activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      });
    }
  }

  @Override
  public String getName() {
    return "ScreenSecure";
  }
}
