/*
 * Routes parsed VoIP push payloads to the OPPO CallKit helper and keeps per-call bookkeeping in
 * two concurrent maps keyed by channel UUID. A "ring" payload is stored in activeSessions with
 * state 4 in callStates, then reported to CallKit on a dedicated background thread, and the
 * CallKit callbacks forward the payload to JS. A "hangup" payload or a dismiss call deletes both
 * entries and posts state 7. Answer and connect reports move the state to 11 and 5, and
 * postCallKitState sends every CallKit state update to the main thread. UUID lookups go through
 * VendorCallUuidLookup, so a differently cased UUID from CallKit still finds the stored key. One
 * lazily created instance owns the thread.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.voip.service.ServerCallBack;
import com.voip.service.VoipCall;
import com.galtanix.phone.callforeground.CallForegroundService;
import com.galtanix.phone.push.PushMessageHandler;
import com.galtanix.phone.push.TpushMonitorDebugLog;
import com.galtanix.phone.push.VivoPushBootstrap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * OPPO CallKit 接入。
 */
public final class OppoVoipPushAdapter implements VendorVoipPushCapability {
    private static final String TAG = "Voip.OppoAdapter";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile OppoVoipPushAdapter instance;

    /**
     * Holds the ring payload object itself. The background report adds native_resolved_name to
     * that same object, so reportAnswering can later read the resolved caller name from here.
     */
    private final Map<String, JSONObject> activeSessions = new ConcurrentHashMap<>();
    /**
     * Set to 4 on ring, 11 on answering and 5 on connect; the entry is removed on hangup or
     * dismiss. It is read and written from the caller's thread, the voip thread and the main
     * thread, hence the concurrent map.
     */
    private final Map<String, Integer> callStates = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the contact lookup and the CallKit incoming report so they stay off the thread that
     * delivered the push.
     */
    private final HandlerThread voipThread = new HandlerThread("OppoVoipPush");
    private final Handler voipHandler;

    /**
     * Callers update callStates before calling this, so local state changes at once even though
     * CallKit sees it later on the main thread. Any Throwable from the CallKit manager is caught
     * and logged, so a failed update cannot crash the main looper.
     */
    private void postCallKitState(String uuid, int state, String reason) {
        mainHandler.post(() -> {
            try {
                OppoCallKitHelper.manager().updateCallState(uuid, state);
                Log.i(TAG, reason + " ok uuid=" + uuid + " state=" + state);
            } catch (Throwable e) {
                Log.w(TAG, reason + " failed uuid=" + uuid, e);
            }
        });
    }

    public static OppoVoipPushAdapter getInstance() {
        if (instance == null) {
            synchronized (OppoVoipPushAdapter.class) {
                if (instance == null) {
                    instance = new OppoVoipPushAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * The thread must be started before getLooper, which returns null for a thread that is not yet
     * alive.
     */
    private OppoVoipPushAdapter() {
        voipThread.start();
        voipHandler = new Handler(voipThread.getLooper());
    }

    /**
     * Returns the key as stored in either map when it matches ignoring case, otherwise the trimmed
     * input; a null input gives null.
     */
    private String resolveUuid(String uuid) {
        return VendorCallUuidLookup.resolveOriginal(uuid, activeSessions, callStates);
    }

    /** 状态 5（已接通）或 11（接听中）视为通话进行中 */
    boolean isCallActive(String channelUuid) {
        if (channelUuid == null) {
            return false;
        }
        // For example, a query "AB-cd" finds a state stored under "ab-CD", because the lookup
        // returns the stored key.
        String key = resolveUuid(channelUuid);
        Integer state = key == null ? null : callStates.get(key);
        return state != null && (state == 5 || state == 11);
    }

    @Override
    public VoipPushVendor getVendor() {
        return VoipPushVendor.OPPO;
    }

    @Override
    public boolean isSupported(Context context) {
        return OppoCallKitHelper.isSupported(context);
    }

    @Override
    public void init(Context context) {
        boolean registered = OppoCallKitHelper.ensureRegistered(context);
        Log.d(TAG, "init supported=" + isSupported(context) + " registered=" + registered);
    }

    @Override
    public void register(Context context) {
        init(context);
    }

    @Override
    public boolean handleIncomingMessage(
            final Context context,
            final JSONObject payload,
            final String channelUuid) {
        // The only path that returns false (message not taken over); every other branch claims the
        // message.
        if (payload == null || channelUuid == null || channelUuid.isEmpty()) {
            return false;
        }

        // On an unsupported device the payload goes straight to JS tagged "tpns" and no maps are
        // touched.
        if (!isSupported(context)) {
            VoipPushMessageNormalizer.emitToJs(context, payload,
                    VoipPushMessageNormalizer.SOURCE_TPNS, channelUuid);
            return true;
        }

        // Called on every message, so registration happens even if init was never called in this
        // process.
        OppoCallKitHelper.ensureRegistered(context);
        String callstatus = payload.optString("callstatus", "");
        if ("ring".equals(callstatus)) {
            // A repeated ring for a call already at state 5 or 11 is dropped, so it cannot reset
            // the state to 4 or report a second incoming call.
            if (isCallActive(channelUuid)) {
                Log.i(TAG, "handleIncoming skip stale ring uuid=" + channelUuid + " already answered/active");
                return true;
            }
            activeSessions.put(channelUuid, payload);
            callStates.put(channelUuid, 4);
            PushMessageHandler.persistRingPayloadEarly(context, payload,
                    VoipPushMessageNormalizer.SOURCE_OPPO_VOIP, channelUuid);
            reportIncomingAsync(context, payload, channelUuid);
        } else if ("hangup".equals(callstatus)) {
            // Runs before the removals and before dismissIncoming, which calls
            // VoipColdStartPrefs.clearActiveRing.
            VoipColdStartPrefs.mergeActiveRingMetaIntoHangup(context, payload, channelUuid);
            // Because both entries are gone before dismissIncoming runs, it resolves the UUID to
            // the trimmed input and uses that for the keepalive stop and the CallKit state 7 post.
            VendorCallUuidLookup.removeIgnoreCase(activeSessions, channelUuid);
            VendorCallUuidLookup.removeIgnoreCase(callStates, channelUuid);
            dismissIncoming(context, channelUuid);
            VoipPushMessageNormalizer.emitToJs(context, payload,
                    VoipPushMessageNormalizer.SOURCE_OPPO_VOIP, channelUuid);
        } else {
            VoipPushMessageNormalizer.emitToJs(context, payload,
                    VoipPushMessageNormalizer.SOURCE_OPPO_VOIP, channelUuid);
        }
        return true;
    }

    private void reportIncomingAsync(
            final Context context,
            final JSONObject payload,
            final String channelUuid) {
        // payload is the object that activeSessions holds, so the put below is visible to
        // reportAnswering.
        // The application context is captured for the posted task and the callbacks rather than
        // the caller's context.
        final Context appContext = context.getApplicationContext();
        voipHandler.post(() -> {
            String rawNumber = payload.optString("caller_id_number", "");
            YunCompanyContactLookup.LookupResult result =
                    YunCompanyContactLookup.resolveIncomingDisplay(appContext, rawNumber);
            // A hangup handled during the lookup has removed the session; the ended call is not
            // reported or stored again.
            if (!activeSessions.containsKey(channelUuid)) {
                Log.i(TAG, "reportIncoming skip uuid=" + channelUuid + " hung up during lookup");
                return;
            }
            if (!result.resolvedName.isEmpty()) {
                try {
                    // A failed put is ignored and the payload simply lacks native_resolved_name.
                    payload.put("native_resolved_name", result.resolvedName);
                } catch (Exception ignored) {
                }
            }
            PushMessageHandler.persistRingPayloadEarly(appContext, payload,
                    VoipPushMessageNormalizer.SOURCE_OPPO_VOIP, channelUuid);
            String displayName = result.displayName;
            // Fallback examples: display "Unknown" with number "12345" shows "12345"; with an
            // empty number it shows "来电".
            if (displayName == null || displayName.isEmpty() || "Unknown".equals(displayName)) {
                displayName = rawNumber.isEmpty() ? "来电" : rawNumber;
            }
            // Only lengths are logged, not the name or number.
            Log.i(TAG, "reportIncoming display uuid=" + channelUuid
                    + " resolvedLen=" + result.resolvedName.length()
                    + " displayLen=" + displayName.length());
            // message_id falls back to the channel UUID when the payload has none.
            VoipCall incomingCall = OppoCallKitHelper.buildIncomingCall(
                    appContext, channelUuid, payload.optString("message_id", channelUuid), displayName);
            // A final copy, because displayName is reassigned above and the anonymous callback can
            // only capture final values.
            final String callerLine = displayName;
            // On ready, the callback ensures a React context, starts the ring keepalive and emits
            // the payload as "oppo_voip". On fail, it emits the payload tagged "tpns".
            int code = OppoCallKitHelper.manager().reportIncomingCall(incomingCall, new ServerCallBack() {
                    @Override
                    public void onServerConnecting() {
                        Log.d(TAG, "reportIncoming connecting uuid=" + channelUuid);
                    }

                    @Override
                    public void onServerReady() {
                        Log.i(TAG, "reportIncoming ready uuid=" + channelUuid);
                        VendorVoipProcessHelper.logProcess(appContext, "reportIncoming ready");
                        VendorVoipMonitorDebugLog.emitUuidAction(appContext,
                                "振铃·就绪", "reportIncoming",
                                channelUuid, "OPPO");
                        VendorVoipRnBootstrap.ensureReactContextInBackground(appContext);
                        VendorVoipRingKeepalive.start(appContext, callerLine, channelUuid);
                        VoipPushMessageNormalizer.emitToJs(
                                appContext, payload, VoipPushMessageNormalizer.SOURCE_OPPO_VOIP,
                                channelUuid);
                    }

                    @Override
                    public void onServerFail() {
                        Log.w(TAG, "reportIncoming fail uuid=" + channelUuid);
                        VendorVoipMonitorDebugLog.emit(appContext,
                                "振铃·失败", "warn",
                                "reportIncoming fail·话单="
                                        + TpushMonitorDebugLog.maskChannelUuidForPayload(channelUuid),
                                "OPPO");
                        VoipPushMessageNormalizer.emitToJs(
                                appContext, payload, VoipPushMessageNormalizer.SOURCE_TPNS,
                                channelUuid);
                    }
            });
            // A non-zero return code also sends the payload to JS tagged "tpns".
            if (code != 0) {
                Log.w(TAG, "reportIncomingCall code=" + code + " uuid=" + channelUuid);
                VoipPushMessageNormalizer.emitToJs(appContext, payload,
                        VoipPushMessageNormalizer.SOURCE_TPNS, channelUuid);
            }
        });
    }

    @Override
    public void reportAnswering(String channelUuid) {
        String uuid = resolveUuid(channelUuid);
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        // There is no Context parameter, so one is fetched from VivoPushBootstrap.
        Context context = VivoPushBootstrap.resolveAppContext(null);
        JSONObject session = activeSessions.get(uuid);
        String caller = "";
        // Prefers the name resolved by the background lookup, then the raw number; the caller
        // stays empty when there is no session.
        if (session != null) {
            caller = session.optString("native_resolved_name", "");
            if (caller.isEmpty()) {
                caller = session.optString("caller_id_number", "");
            }
        }
        // The foreground-service promotion runs even when the CallKit update below is skipped as a
        // repeat.
        CallForegroundService.promoteToAnsweredCallWithMicrophone(
                context, "YunPhone通话中", caller);
        // A repeated answer for a call already at 11 or 5 sends neither a state nor an audio route
        // to CallKit.
        Integer previous = callStates.get(uuid);
        if (previous != null && (previous == 11
                || previous == 5)) {
            Log.i(TAG, "reportAnswering skip CallKit uuid=" + uuid + " already=" + previous);
            return;
        }
        // Written before posting so isCallActive drops a late ring immediately.
        callStates.put(uuid, 11);
        postCallKitState(uuid, 11, "reportAnswering");
        // Posted to the same main handler after the state 11 update, so the earpiece route reaches
        // CallKit after it.
        mainHandler.post(() -> reportAudioRoute(context, uuid,
                CallAudioRouteManager.callKitRouteFromName("earpiece"),
                CallAudioRouteManager.buildSupportMask(false)));
    }

    @Override
    public void updateCallStateConnected(Context context, String channelUuid) {
        String uuid = resolveUuid(channelUuid);
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        // Unlike reportAnswering there is no repeat check; every call rewrites 5 and posts it
        // again.
        callStates.put(uuid, 5);
        postCallKitState(uuid, 5, "updateCallStateConnected");
    }

    @Override
    public void reportAudioRoute(Context context, String channelUuid, int route, int support) {
        String uuid = resolveUuid(channelUuid);
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        try {
            OppoCallKitHelper.manager().reportCallAudioRouteEvent(uuid, route, support);
            Log.i(TAG, "reportAudioRoute uuid=" + uuid + " route=" + route + " support=" + support);
        } catch (Throwable e) {
            Log.w(TAG, "reportAudioRoute failed", e);
        }
    }

    @Override
    public void reportMute(Context context, String channelUuid, boolean muted) {
        String uuid = resolveUuid(channelUuid);
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        try {
            OppoCallKitHelper.manager().reportCallMuteEvent(uuid, muted);
            Log.i(TAG, "reportMute uuid=" + uuid + " muted=" + muted);
        } catch (Throwable e) {
            Log.w(TAG, "reportMute failed", e);
        }
    }

    @Override
    public void dismissIncoming(Context context, String channelUuid) {
        // Resolved before the removals so the stored key, in its stored case, is the one deleted
        // and reported.
        String uuid = resolveUuid(channelUuid);
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        if (context == null) {
            context = VivoPushBootstrap.resolveAppContext(null);
        }
        VendorVoipRingKeepalive.stop(context, uuid);
        CallForegroundService.requestStop(context);
        VoipColdStartPrefs.clearActiveRing(context);
        VendorCallUuidLookup.removeIgnoreCase(activeSessions, uuid);
        VendorCallUuidLookup.removeIgnoreCase(callStates, uuid);
        // CallKit receives state 7 only after the local entries are already gone.
        postCallKitState(uuid, 7, "dismissIncoming");
    }

    @Override
    public void endCall(Context context, String channelUuid) {
        // Ending a call is handled exactly like dismissing the incoming one.
        dismissIncoming(context, channelUuid);
    }

    @Override
    public void dismissAll(Context context) {
        // Iterating a ConcurrentHashMap key set while dismissIncoming removes entries is allowed
        // and raises no ConcurrentModificationException.
        for (String key : activeSessions.keySet()) {
            dismissIncoming(context, key);
        }
        // The clears also drop any callStates entry that had no matching session.
        activeSessions.clear();
        callStates.clear();
    }
}
