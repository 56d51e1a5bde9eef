/*
 * Stand-in for React Native's ReactInstanceManager: creates the React context and the native
 * modules of every package (no JS engine runs here), and passes the host activity on to it.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private static final String TAG = "ReactInstanceManager";
  private final Application application;
  private final List<ReactPackage> packages;
  private volatile ReactContext currentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  /**
   * Builds the context synchronously on the caller's thread, unlike React Native, which creates it
   * in the background and fails an assertion on a second call instead of returning quietly.
   */
  public synchronized void createReactContextInBackground() {
    if (currentReactContext != null) {
      return;
    }
    ReactApplicationContext context = new ReactApplicationContext(application);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      modules.addAll(reactPackage.createNativeModules(context));
    }
    context.initializeWithInstance(modules);
    currentReactContext = context;
    for (NativeModule module : modules) {
      module.initialize();
      Log.i(TAG, "registered native module " + module.getName());
    }
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  public void onHostResume(Activity activity) {
    if (currentReactContext != null) {
      currentReactContext.onHostResume(activity);
    }
  }

  public void onHostDestroy(Activity activity) {
    if (currentReactContext != null) {
      currentReactContext.onHostDestroy(activity);
    }
  }
}
