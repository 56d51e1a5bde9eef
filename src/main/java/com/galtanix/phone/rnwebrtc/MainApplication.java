package com.galtanix.phone.rnwebrtc;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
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
  }
}
