/*
 * Receives user actions from the VIVO system call screen and turns each into an app-level event
 * through VendorVoipPushRegistry, keyed by the call uuid the system passes in. Handlers that
 * answer or end a call also update VivoVoipPushAdapter, whose per-call state decides which event a
 * hang-up becomes. No handler is given a Context, so each one that needs it asks VivoPushBootstrap
 * for the application context. One shared instance is handed to CallKitManager.register by
 * VivoCallKitHelper.ensureRegistered.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.voip.service.CallKitCallBack;
import com.galtanix.phone.push.VivoPushBootstrap;

/**
 * VIVO ClientAPI CallKit 回调 → 写 {@link VendorVoipPushRegistry}。
 */
public final class VivoCallKitCallback implements CallKitCallBack {

    private static final String TAG = "Voip.VivoCallKitCb";

    private static volatile VivoCallKitCallback instance;

    private VivoCallKitCallback() {}

    /**
     * Double-checked lazy creation; because the field is volatile, another thread can never see a
     * half-built instance.
     */
    public static VivoCallKitCallback getInstance() {
        if (instance == null) {
            synchronized (VivoCallKitCallback.class) {
                if (instance == null) {
                    instance = new VivoCallKitCallback();
                }
            }
        }
        return instance;
    }

    @Override
    public void answerCall(String callUuid) {
        Log.i(TAG, "answerCall " + callUuid);
        Context ctx = VivoPushBootstrap.resolveAppContext(null);
        VendorVoipProcessHelper.logProcess(ctx, "answerCall");
        VendorVoipMonitorDebugLog.emitUuidAction(ctx, "接听", "answerCall", callUuid, "VIVO");
        // reportAnswering runs before ACCEPT is emitted. For a uuid the adapter knows, it has
        // already stored state 11 by then, so isCallActive is true for listeners reacting to
        // ACCEPT.
        VivoVoipPushAdapter.getInstance().reportAnswering(callUuid);
        VendorVoipPushRegistry.emitVoipAction(VoipPushActionReceiver.ACTION_ACCEPT, callUuid,
                false);
    }

    @Override
    public void answerCallWithType(String callUuid, int callType) {
        // The call type is not passed on, so every answer is handled exactly like answerCall.
        answerCall(callUuid);
    }

    @Override
    public void rejectCall(String callUuid) {
        Log.i(TAG, "rejectCall " + callUuid);
        VendorVoipMonitorDebugLog.emitUuidAction(VivoPushBootstrap.resolveAppContext(null), "拒接", "rejectCall", callUuid, "VIVO");
        VendorVoipPushRegistry.emitVoipAction(VoipPushActionReceiver.ACTION_DECLINE, callUuid,
                false);
        VivoVoipPushAdapter.getInstance().dismissIncoming(null, callUuid);
    }

    @Override
    public void changeCallType(String callUuid, int callType) {
        Log.d(TAG, "changeCallType " + callUuid + " type=" + callType);
    }

    @Override
    public void disconnectCall(String callUuid) {
        Log.i(TAG, "disconnectCall " + callUuid);
        VendorVoipMonitorDebugLog.emitUuidAction(VivoPushBootstrap.resolveAppContext(null), "挂断", "disconnectCall", callUuid, "VIVO");
        // This check must come before dismissIncoming, because dismissIncoming removes the uuid
        // from the adapter's state map. An answered call (state 5 or 11) emits ACTIVE_HANGUP, and
        // a still-ringing or unknown call emits DECLINE.
        if (VivoVoipPushAdapter.getInstance().isCallActive(callUuid)) {
            VendorVoipPushRegistry.emitVoipAction(VoipPushActionReceiver.ACTION_ACTIVE_HANGUP,
                    callUuid, false);
        } else {
            VendorVoipPushRegistry.emitVoipAction(VoipPushActionReceiver.ACTION_DECLINE, callUuid,
                    false);
        }
        VivoVoipPushAdapter.getInstance().dismissIncoming(null, callUuid);
    }

    @Override
    public void mute(String callUuid, boolean isMute) {
        Log.i(TAG, "mute " + callUuid + " muted=" + isMute);
        VendorVoipPushRegistry.emitVoipMute(callUuid, isMute);
    }

    @Override
    public void changeAudioRoute(String callUuid, int route) {
        Log.i(TAG, "changeAudioRoute " + callUuid + " route=" + route);
        String name = CallAudioRouteManager.routeNameFromCallKit(route);
        // A route that routeNameFromCallKit cannot name is only logged, not forwarded.
        if (name != null) {
            VendorVoipPushRegistry.emitVoipAudioRoute(callUuid, name);
        }
    }

    @Override
    public void onCallKitEvent(int eventId, Bundle bundle) {
        Log.d(TAG, "onCallKitEvent event=" + eventId);
    }
}
