/*
 * Receives call actions from the vendor CallKitManager and forwards them to JavaScript through
 * VendorVoipPushRegistry, while keeping OppoVoipPushAdapter's view of the call in step. Answer,
 * reject and hang-up are also written to the monitor debug log with the call uuid.
 * OppoCallKitHelper registers the single lazily created instance.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.voip.service.CallKitCallBack;
import com.galtanix.phone.push.VivoPushBootstrap;

/**
 * CallKit 原生回调。
 */
public final class OppoCallKitCallback implements CallKitCallBack {

  private static final String TAG = "Voip.OppoCallKitCb";

  private static volatile OppoCallKitCallback sInstance;

  private OppoCallKitCallback() {
  }

  /**
   * Double-checked locking on the volatile field yields one instance even when several threads ask
   * for it at the same time.
   */
  public static OppoCallKitCallback getInstance() {
    if (sInstance == null) {
      synchronized (OppoCallKitCallback.class) {
        if (sInstance == null) {
          sInstance = new OppoCallKitCallback();
        }
      }
    }
    return sInstance;
  }

  @Override
  public void answerCall(String uuid) {
    Log.i(TAG, "answerCall " + uuid);
    Context ctx = VivoPushBootstrap.resolveAppContext(null);
    VendorVoipProcessHelper.logProcess(ctx, "answerCall");
    VendorVoipMonitorDebugLog.emitUuidAction(ctx, "接听", "answerCall", uuid, "OPPO");
    // The adapter is told the call is being answered before ACCEPT is emitted to JavaScript.
    OppoVoipPushAdapter.getInstance().reportAnswering(uuid);
    VendorVoipPushRegistry.emitVoipAction(
      VoipPushActionReceiver.ACTION_ACCEPT,
      uuid,
      false
    );
  }

  @Override
  public void answerCallWithType(String uuid, int callType) {
    // callType is ignored, so every answer takes the same path.
    answerCall(uuid);
  }

  @Override
  public void rejectCall(String uuid) {
    Log.i(TAG, "rejectCall " + uuid);
    VendorVoipMonitorDebugLog.emitUuidAction(VivoPushBootstrap.resolveAppContext(null), "拒接", "rejectCall", uuid, "OPPO");
    VendorVoipPushRegistry.emitVoipAction(
      VoipPushActionReceiver.ACTION_DECLINE,
      uuid,
      false
    );
    // DECLINE is emitted first, and only then is the incoming-call UI dismissed for this uuid.
    OppoVoipPushAdapter.getInstance().dismissIncoming(null, uuid);
  }

  @Override
  public void changeCallType(String uuid, int callType) {
    Log.d(TAG, "changeCallType " + uuid + " type=" + callType);
  }

  @Override
  public void disconnectCall(String uuid) {
    Log.i(TAG, "disconnectCall " + uuid);
    VendorVoipMonitorDebugLog.emitUuidAction(VivoPushBootstrap.resolveAppContext(null), "挂断", "disconnectCall", uuid, "OPPO");
    // isCallActive is queried before dismissIncoming runs below, so the choice reflects the call's
    // state before dismissal.
    OppoVoipPushAdapter adapter = OppoVoipPushAdapter.getInstance();
    // 未接通 → DECLINE，已接通 → ACTIVE_HANGUP
    VendorVoipPushRegistry.emitVoipAction(
      adapter.isCallActive(uuid)
        ? VoipPushActionReceiver.ACTION_ACTIVE_HANGUP
        : VoipPushActionReceiver.ACTION_DECLINE,
      uuid,
      false
    );
    adapter.dismissIncoming(null, uuid);
  }

  @Override
  public void mute(String uuid, boolean muted) {
    Log.i(TAG, "mute " + uuid + " muted=" + muted);
    VendorVoipPushRegistry.emitVoipMute(uuid, muted);
  }

  @Override
  public void changeAudioRoute(String uuid, int route) {
    Log.i(TAG, "changeAudioRoute " + uuid + " route=" + route);
    String jsRoute = CallAudioRouteManager.routeNameFromCallKit(route);
    // Codes that routeNameFromCallKit does not map are logged but not forwarded.
    if (jsRoute != null) {
      VendorVoipPushRegistry.emitVoipAudioRoute(uuid, jsRoute);
    }
  }

  @Override
  public void onCallKitEvent(int event, Bundle bundle) {
    Log.d(TAG, "onCallKitEvent event=" + event);
  }
}
