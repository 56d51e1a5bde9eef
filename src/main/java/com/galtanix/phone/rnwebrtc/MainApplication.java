/*
 * Creates the app-wide React Native host and runs process-wide setup. The host's packages supply
 * the native modules, listed here and in YunPhonePackage. onCreate installs the crash handler
 * before SoLoader and the push bootstrap, so failures in those later steps are recorded. It then
 * registers lifecycle callbacks that let AliyunAuthBridge restyle the sign-in SDK's activities and
 * follow its privacy dialog as activities start and stop.
 */
package com.galtanix.phone.rnwebrtc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.galtanix.phone.aliyunauth.AliyunAuthBridge;
import com.galtanix.phone.nativews.NativeWsPackage;
import com.galtanix.phone.push.VivoPushBootstrap;
import com.galtanix.phone.qwenasr.QwenAsrPackage;

import java.util.Arrays;
import java.util.List;

/** The application: owns the ReactNativeHost whose packages hold every native module. */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      // A native module is available to JS only if its package is in this list.
      return Arrays.<ReactPackage>asList(
          new NativeWsPackage(), new QwenAsrPackage(), new YunPhonePackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    YunPhoneUncaughtExceptionHandler.install(this);
    SoLoader.init(this, false);
    VivoPushBootstrap.onApplicationCreate(this);
    // The callbacks see every activity in the process; each method hands the activity to the
    // bridge, which decides whether it is a sign-in page.
    registerActivityLifecycleCallbacks(new SignInPageCallbacks());
  }

  /** Styles the sign-in SDK's pages and tracks its privacy dialog for window-mode changes. */
  private static final class SignInPageCallbacks implements ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      // Styling happens in onActivityCreated, before the page is first shown.
      if (AliyunAuthBridge.isLoginAuthShellActivity(activity)) {
        AliyunAuthBridge.applyLoginAuthSystemNavigationBar(activity);
      } else if (AliyunAuthBridge.isGatewayAuthWebActivity(activity)) {
        AliyunAuthBridge.applyGatewayAuthWebStatusBar(activity);
      }
    }

    @Override
    public void onActivityStarted(Activity activity) {
      // A start passes false and the matching stop passes true for the same activity.
      AliyunAuthBridge.notifyPrivacyDialogActivity(activity, false);
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
      AliyunAuthBridge.notifyPrivacyDialogActivity(activity, true);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
  }
}
