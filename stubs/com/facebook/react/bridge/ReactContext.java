/*
 * Stand-in for React Native's ReactContext: a ContextWrapper that holds the native modules, the
 * current activity and the JS event emitter, which logs each event with its data.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ReactContext extends ContextWrapper {
  public static final String EVENT_TAG = "RCTDeviceEventEmitter";
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private volatile boolean active;
  private final Executor jsQueue =
      Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mqt_js");
        thread.setDaemon(true);
        return thread;
      });
  private volatile Activity currentActivity;
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
      (eventName, data) -> Log.i(EVENT_TAG, eventName + " " + data);

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithInstance(List<NativeModule> modules) {
    nativeModules.addAll(modules);
    active = true;
  }

  /** No JS engine runs here: the JS queue is one background thread that runs what is posted. */
  public void runOnJSQueueThread(Runnable runnable) {
    jsQueue.execute(runnable);
  }

  public boolean hasActiveCatalystInstance() {
    return active;
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public List<NativeModule> getNativeModules() {
    return new ArrayList<>(nativeModules);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : nativeModules) {
      if (moduleClass.isInstance(module)) {
        return moduleClass.cast(module);
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    return (T) emitter;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity == activity) {
      currentActivity = null;
    }
  }
}
