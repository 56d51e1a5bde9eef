/*
 * Exposes vendor VoIP call control to JavaScript. Most promise methods ask VendorVoipPushRegistry
 * for the active vendor adapter, forward the call when one exists and resolve true either way.
 * Only an exception along the way rejects the promise, with a code specific to the method. Ring
 * alert methods go to VendorVoipRingAlert instead of an adapter, and getCapabilities resolves the
 * capabilities as a map.
 */
package com.galtanix.phone.voippush;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

/**
 * JS: getCapabilities / acceptCall / onCallConnected / endCall 等厂商 VoIP 通话控制。
 */
@ReactModule(name = VoipPushModule.NAME)
public class VoipPushModule extends ReactContextBaseJavaModule {
  /**
   * Used by both the annotation and getName, so JS sees the module under this one name.
   */
  public static final String NAME = "VoipPushModule";
  private static final String TAG = "VoipPushModule";

  public VoipPushModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Resolves a map with isSupportVoipPush, voipPushVendor and vivoTransmissionOnly, or rejects
   * with VOIP_CAPS if resolving throws.
   */
  @ReactMethod
  public void getCapabilities(Promise promise) {
    try {
      VoipPushCapabilities caps =
          VendorVoipPushRegistry.resolveCapabilities(getReactApplicationContext());
      promise.resolve(VoipPushMessageNormalizer.capabilitiesToMap(caps));
    } catch (Exception error) {
      promise.reject("VOIP_CAPS", error);
    }
  }

  /**
   * callUuid reaches the adapter unchecked, so null or empty values are passed through as given.
   */
  @ReactMethod
  public void acceptCall(String callUuid, Promise promise) {
    try {
      VendorVoipPushCapability adapter =
          VendorVoipPushRegistry.getActiveAdapter(getReactApplicationContext());
      if (adapter != null) {
        adapter.reportAnswering(callUuid);
      }
      promise.resolve(true);
    } catch (Exception error) {
      Log.w(TAG, "acceptCall failed", error);
      promise.reject("VOIP_ACCEPT", error);
    }
  }

  /**
   * Resolves true even when no adapter is active, so JS cannot tell from the result whether the
   * connected state was reported.
   */
  @ReactMethod
  public void onCallConnected(String vendorCallUuid, Promise promise) {
    try {
      VendorVoipPushCapability adapter =
          VendorVoipPushRegistry.getActiveAdapter(getReactApplicationContext());
      if (adapter != null) {
        adapter.updateCallStateConnected(getReactApplicationContext(), vendorCallUuid);
      }
      promise.resolve(true);
    } catch (Exception error) {
      Log.w(TAG, "onCallConnected failed", error);
      promise.reject("VOIP_CONNECTED", error);
    }
  }

  @ReactMethod
  public void endCall(String callUuid, Promise promise) {
    try {
      ReactApplicationContext ctx = getReactApplicationContext();
      VendorVoipPushCapability adapter = VendorVoipPushRegistry.getActiveAdapter(ctx);
      // A non-empty callUuid ends only that call; a null or empty uuid dismisses everything the
      // adapter shows, so passing an empty string clears all vendor call UI.
      if (adapter != null && callUuid != null && !callUuid.isEmpty()) {
        adapter.endCall(ctx, callUuid);
      } else if (adapter != null) {
        adapter.dismissAll(ctx);
      }
      promise.resolve(true);
    } catch (Exception error) {
      Log.w(TAG, "endCall failed", error);
      promise.reject("VOIP_END", error);
    }
  }

  /**
   * Starts the ring alert with null as the second argument and resolves true unless that call
   * throws.
   */
  @ReactMethod
  public void startIncomingRingAlert(Promise promise) {
    try {
      VendorVoipRingAlert.startForIncomingRing(getReactApplicationContext(), null);
      promise.resolve(true);
    } catch (Exception error) {
      Log.w(TAG, "startIncomingRingAlert failed", error);
      promise.reject("VOIP_RING_START", error);
    }
  }

  /**
   * Synchronous method: JS gets the boolean directly instead of a promise, and any Throwable from
   * the check is reported as false.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean isIncomingRingAlertActive() {
    try {
      return VendorVoipRingAlert.isPlaying();
    } catch (Throwable ignored) {
      return false;
    }
  }

  @ReactMethod
  public void stopVendorVoipRingAlert(Promise promise) {
    try {
      VendorVoipRingAlert.stop(getReactApplicationContext());
      promise.resolve(true);
    } catch (Exception error) {
      Log.w(TAG, "stopVendorVoipRingAlert failed", error);
      promise.reject("VOIP_RING_STOP", error);
    }
  }

  @ReactMethod
  public void dismissIncoming(String callUuid, Promise promise) {
    try {
      VendorVoipPushCapability adapter =
          VendorVoipPushRegistry.getActiveAdapter(getReactApplicationContext());
      if (adapter != null) {
        adapter.dismissIncoming(getReactApplicationContext(), callUuid);
      }
      promise.resolve(true);
    } catch (Exception error) {
      Log.w(TAG, "dismissIncoming failed", error);
      promise.reject("VOIP_DISMISS", error);
    }
  }

  @ReactMethod
  public void reportVendorVoipAudioRoute(String vendorCallUuid, String route, boolean showEarphone, Promise promise) {
    try {
      ReactApplicationContext ctx = getReactApplicationContext();
      VendorVoipPushCapability adapter = VendorVoipPushRegistry.getActiveAdapter(ctx);
      if (adapter != null && vendorCallUuid != null && !vendorCallUuid.isEmpty()) {
        // CallAudioRouteManager turns the route name into the vendor route value and the earpiece
        // flag into a support mask before they reach the adapter; a missing uuid skips the report
        // but still resolves true.
        adapter.reportAudioRoute(
            ctx,
            vendorCallUuid,
            CallAudioRouteManager.callKitRouteFromName(route),
            CallAudioRouteManager.buildSupportMask(showEarphone));
      }
      promise.resolve(true);
    } catch (Exception error) {
      Log.w(TAG, "reportVendorVoipAudioRoute failed", error);
      promise.reject("VOIP_ROUTE", error);
    }
  }

  @ReactMethod
  public void reportVendorVoipMute(String vendorCallUuid, boolean mute, Promise promise) {
    try {
      ReactApplicationContext ctx = getReactApplicationContext();
      VendorVoipPushCapability adapter = VendorVoipPushRegistry.getActiveAdapter(ctx);
      // As with the audio route, a null or empty uuid skips the adapter and the promise still
      // resolves true.
      if (adapter != null && vendorCallUuid != null && !vendorCallUuid.isEmpty()) {
        adapter.reportMute(ctx, vendorCallUuid, mute);
      }
      promise.resolve(true);
    } catch (Exception error) {
      Log.w(TAG, "reportVendorVoipMute failed", error);
      promise.reject("VOIP_MUTE", error);
    }
  }

}
