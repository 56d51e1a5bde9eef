/*
 * Supplies React Native with the project's own native modules for each React context.
 * createNativeModules builds a fresh instance of every module, bound to the context it is given,
 * so each context has its own modules. The package contributes no view managers. MainApplication
 * lists it in the host's packages, and a module left out of this list cannot be reached from JS.
 */
package com.galtanix.phone.rnwebrtc;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.galtanix.phone.aliyunauth.AliyunAuthModule;
import com.galtanix.phone.appfontscale.AppFontScaleModule;
import com.galtanix.phone.callforeground.YunPhoneForegroundModule;
import com.galtanix.phone.dialpadtone.DialpadToneModule;
import com.galtanix.phone.permission.PermissionServiceModule;
import com.galtanix.phone.push.PushServiceModule;
import com.galtanix.phone.screensecure.ScreenSecureModule;
import com.galtanix.phone.voippush.VoipPushModule;
import com.galtanix.phone.windowmode.WindowModeBridgeModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Registers this project's native modules that have no package of their own. */
public class YunPhonePackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // New instances are made for each context; none is shared with an earlier context.
    return Arrays.<NativeModule>asList(
        new AliyunAuthModule(reactContext),
        new AppFontScaleModule(reactContext),
        new YunPhoneForegroundModule(reactContext),
        new DialpadToneModule(reactContext),
        new PermissionServiceModule(reactContext),
        new PushServiceModule(reactContext),
        new ScreenSecureModule(reactContext),
        new VoipPushModule(reactContext),
        new WindowModeBridgeModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // An empty list, because the package contributes modules only.
    return Collections.emptyList();
  }
}
