/*
 * Drives the VIVO system incoming-call screen from push payloads and keeps it in step with the
 * app's own call handling. handleIncomingMessage sorts payloads by their callstatus field. A ring
 * is stored, persisted and reported to CallKitManager on a background thread, and a hangup tears
 * the call down. Any other status, or any payload when the kit is unavailable, is forwarded to
 * JavaScript. Two maps keyed by call uuid hold the ring payload and the last CallKit state this
 * class set, and isCallActive reads that state to drop repeat rings and choose hang-up events.
 * State changes reach CallKitManager on the main thread, while contact lookup and the incoming
 * report run on a dedicated HandlerThread.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.voip.service.CallKitManager;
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
 * VIVO VoipPushAdapter — VoipKit / ClientAPI CallKit。
 * <ul>
 *   <li>来电展示：{@code CallKitManager.reportIncomingCall}</li>
 *   <li>接听态：{@code updateCallState} + 前台服务申请麦克风</li>
 * </ul>
 */
public final class VivoVoipPushAdapter implements VendorVoipPushCapability {

    private static final String TAG = "Voip.VivoAdapter";

    private static volatile VivoVoipPushAdapter instance;

    /**
     * Ring payloads by uuid. reportIncomingAsync adds the resolved caller name to the same object,
     * and reportAnswering reads it later.
     */
    private final Map<String, JSONObject> activeSessions = new ConcurrentHashMap<>();
    /**
     * The last CallKit state this class set for each uuid: 4 on ring, 11 from reportAnswering and
     * 5 from updateCallStateConnected. Entries are removed on dismiss.
     */
    private final Map<String, Integer> callStates = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the reportIncomingAsync work. The thread is started in the constructor and lives as
     * long as the singleton.
     */
    private final Handler voipHandler;
    private final HandlerThread voipThread;

    private VivoVoipPushAdapter() {
        voipThread = new HandlerThread("VivoVoipPush");
        voipThread.start();
        voipHandler = new Handler(voipThread.getLooper());
    }

    /**
     * 在主线程异步调用 updateCallState。
     */
    private void postCallKitState(String callUuid, int state, String logTag) {
        // The call is posted so that callers on any thread reach updateCallState on the main
        // looper. A failure is only logged, and the map state the caller already set is left as it
        // is.
        mainHandler.post(() -> {
            try {
                VivoCallKitHelper.manager().updateCallState(callUuid, state);
                Log.i(TAG, logTag + " ok uuid=" + callUuid + " state=" + state);
            } catch (Throwable e) {
                Log.w(TAG, logTag + " failed uuid=" + callUuid, e);
            }
        });
    }

    public static VivoVoipPushAdapter getInstance() {
        if (instance == null) {
            synchronized (VivoVoipPushAdapter.class) {
                if (instance == null) {
                    instance = new VivoVoipPushAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Maps an incoming uuid to the key held in the two maps, or the trimmed uuid when none
     * matches (null stays null). Each public method below returns early on null or empty.
     */
    private String resolveUuid(String uuid) {
        return VendorCallUuidLookup.resolveOriginal(uuid, activeSessions, callStates);
    }

    /** 已接听/通话中，重复 ring 不可再上报 CallKit */
    boolean isCallActive(String uuid) {
        if (uuid == null) {
            return false;
        }
        String actual = resolveUuid(uuid);
        Integer state = actual == null ? null : callStates.get(actual);
        // Only states 5 and 11 count as active. A ringing call stored as 4, or an unknown uuid,
        // does not.
        return state != null
                && (state == 5
                || state == 11);
    }

    // ===== VendorVoipPushCapability =====

    @Override
    public VoipPushVendor getVendor() {
        return VoipPushVendor.VIVO;
    }

    @Override
    public boolean isSupported(Context context) {
        return VivoCallKitHelper.isSupported(context);
    }

    @Override
    public void init(Context context) {
        boolean kit = isSupported(context);
        Log.d(TAG, "init kit=" + kit + " transmissionOnly=" + (!kit && VoipCapabilityHelper.isVivoDevice()));
    }

    @Override
    public void register(Context context) {
        boolean kit = VivoCallKitHelper.ensureRegistered(context);
        Log.d(TAG, "register supported=" + isSupported(context) + " callKitRegistered=" + kit);
    }

    @Override
    public boolean handleIncomingMessage(Context context, JSONObject payload, String channelUuid) {
        if (payload == null) {
            return false;
        }
        Log.i(VoipPushRegisterLogger.TAG,
                "VivoAdapter.handleIncoming supported=" + isSupported(context)
                + " callstatus=" + payload.optString("callstatus", "")
                + " uuid=" + channelUuid);
        // An explicit channel uuid wins. Otherwise the payload's channel_uuid is used, and a
        // missing one gives an empty string.
        String uuid = (channelUuid == null || channelUuid.isEmpty())
                ? payload.optString("channel_uuid", "")
                : channelUuid;
        // Without the kit, the payload still reaches JavaScript through the transmission path, and
        // true is returned so the caller treats it as handled.
        if (!isSupported(context)) {
            handleTransmissionMessage(context, payload);
            return true;
        }

        // Registration is retried on every message, so the callback gets registered once on()
        // succeeds.
        VivoCallKitHelper.ensureRegistered(context);

        String status = payload.optString("callstatus", "");
        // A ring with an empty uuid cannot be tracked, so it falls through to the plain forward at
        // the end.
        if ("ring".equals(status) && !uuid.isEmpty()) {
            // A repeated ring for a call already answered or connected is dropped, so the system
            // screen does not ring again.
            if (isCallActive(uuid)) {
                Log.i(TAG, "handleIncoming skip stale ring uuid=" + uuid + " already answered/active");
                return true;
            }
            // The payload is stored before the async report, so isCallActive and reportAnswering
            // can see the call even if the user acts before the background thread runs.
            activeSessions.put(uuid, payload);
            callStates.put(uuid, 4);
            PushMessageHandler.persistRingPayloadEarly(context, payload,
                    VoipPushMessageNormalizer.SOURCE_VIVO_VOIP, uuid);
            reportIncomingAsync(context, payload, uuid);
        } else if ("hangup".equals(status)) {
            // Cold-start ring data is merged into the payload first, so the hangup forwarded to
            // JavaScript below carries it.
            VoipColdStartPrefs.mergeActiveRingMetaIntoHangup(context, payload, uuid);
            VendorCallUuidLookup.removeIgnoreCase(activeSessions, uuid);
            VendorCallUuidLookup.removeIgnoreCase(callStates, uuid);
            dismissIncoming(context, uuid);
            VoipPushMessageNormalizer.emitToJs(context, payload,
                    VoipPushMessageNormalizer.SOURCE_VIVO_VOIP, uuid);
        } else {
            VoipPushMessageNormalizer.emitToJs(context, payload,
                    VoipPushMessageNormalizer.SOURCE_VIVO_VOIP, uuid);
        }
        return true;
    }

    private void reportIncomingAsync(Context context, JSONObject payload, String vendorCallUuid) {
        Context app = context.getApplicationContext();
        // Contact lookup may be slow, so everything after this point runs on voipThread instead of
        // the caller's thread.
        voipHandler.post(() -> {
            YunCompanyContactLookup.LookupResult resolved =
                    YunCompanyContactLookup.resolveIncomingDisplay(app,
                            payload.optString("caller_id_number", ""));
            // A hangup handled before this runs has removed the session; the ended call is not
            // reported or stored again.
            if (!activeSessions.containsKey(vendorCallUuid)) {
                Log.i(TAG, "reportIncoming skip uuid=" + vendorCallUuid + " hung up before report");
                return;
            }
            // The name is written into the shared payload. A JSON error is ignored, and the call
            // is then reported without the name.
            if (!resolved.resolvedName.isEmpty()) {
                try {
                    payload.put("native_resolved_name", resolved.resolvedName);
                } catch (Exception ignored) {
                }
            }
            // The payload is persisted a second time so the stored copy includes the resolved name
            // added just above.
            PushMessageHandler.persistRingPayloadEarly(app, payload,
                    VoipPushMessageNormalizer.SOURCE_VIVO_VOIP, vendorCallUuid);

            String callerNumber = payload.optString("caller_id_number", "");
            String displayForCall = resolved.displayName;
            // Example: a display name of "Unknown" with caller number 8001 shows 8001. If the
            // caller number is also empty, a fixed incoming-call label is shown.
            if (displayForCall == null || displayForCall.isEmpty()
                    || "Unknown".equals(displayForCall)) {
                displayForCall = callerNumber.isEmpty() ? "来电" : callerNumber;
            }
            Log.i(TAG, "reportIncoming display uuid=" + vendorCallUuid
                    + " resolvedLen=" + resolved.resolvedName.length()
                    + " displayLen=" + displayForCall.length());

            VoipCall call = VivoCallKitHelper.buildIncomingCall(
                    app,
                    vendorCallUuid,
                    payload.optString("message_id", vendorCallUuid),
                    displayForCall);

            CallKitManager kit = VivoCallKitHelper.manager();
            // Copied into a final local so the anonymous callback can capture it.
            final String keepaliveCallerLine = displayForCall;
            int code = kit.reportIncomingCall(call, new ServerCallBack() {
                @Override
                public void onServerConnecting() {
                    Log.d(TAG, "reportIncoming connecting uuid=" + vendorCallUuid);
                }

                @Override
                public void onServerReady() {
                    Log.i(TAG, "reportIncoming ready uuid=" + vendorCallUuid);
                    VendorVoipProcessHelper.logProcess(app, "reportIncoming ready");
                    VendorVoipMonitorDebugLog.emitUuidAction(app, "振铃·就绪", "reportIncoming", vendorCallUuid, "VIVO");
                    // The React context is started only when isTpnsSubprocess is false.
                    if (!VendorVoipProcessHelper.isTpnsSubprocess(app)) {
                        VendorVoipRnBootstrap.ensureReactContextInBackground(app);
                    }
                    VendorVoipRingKeepalive.start(app, keepaliveCallerLine, vendorCallUuid);
                    // The user may have answered before the kit reported ready. In that case the
                    // extra ring alert is skipped, but the keepalive above has still started.
                    if (isCallActive(vendorCallUuid)) {
                        // 已接听/通话中则不再启动辅助振铃
                        Log.i(TAG, "reportIncoming ready skip ring alert uuid=" + vendorCallUuid
                                + " already answered/active");
                    } else {
                        VendorVoipRingAlert.start(app, vendorCallUuid);
                    }
                    VoipPushMessageNormalizer.emitToJs(app, payload,
                            VoipPushMessageNormalizer.SOURCE_VIVO_VOIP, vendorCallUuid);
                }

                @Override
                public void onServerFail() {
                    Log.w(TAG, "reportIncoming fail uuid=" + vendorCallUuid);
                    VendorVoipMonitorDebugLog.emit(app, "振铃·失败", "warn",
                            "reportIncoming fail·话单=" + TpushMonitorDebugLog.maskChannelUuidForPayload(vendorCallUuid),
                            "VIVO");
                    // On failure the payload is forwarded under the transmission source instead of
                    // vivo_voip, the same source used when the kit is unsupported.
                    VoipPushMessageNormalizer.emitToJs(app, payload,
                            VoipPushMessageNormalizer.SOURCE_VIVO_TRANSMISSION, vendorCallUuid);
                }
            });
            // A non-zero return code forwards the payload the same way onServerFail does.
            if (code != 0) {
                Log.w(TAG, "reportIncomingCall code=" + code + " uuid=" + vendorCallUuid);
                VoipPushMessageNormalizer.emitToJs(app, payload,
                        VoipPushMessageNormalizer.SOURCE_VIVO_TRANSMISSION, vendorCallUuid);
            }
        });
    }

    public void handleTransmissionMessage(Context context, JSONObject payload) {
        if (payload == null) {
            return;
        }
        VoipPushMessageNormalizer.emitToJs(
                context, payload, VoipPushMessageNormalizer.SOURCE_VIVO_TRANSMISSION,
                payload.optString("channel_uuid", ""));
    }

    @Override
    public void reportAnswering(String callUuid) {
        String uuid = resolveUuid(callUuid);
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        Context ctx = VivoPushBootstrap.resolveAppContext(null);
        VendorVoipRingAlert.stop(ctx, uuid);
        JSONObject ring = activeSessions.get(uuid);
        String callerName = "";
        if (ring != null) {
            // The caller name prefers the name resolved from contacts, then the raw caller number.
            // It stays empty when no ring payload is stored.
            callerName = ring.optString("native_resolved_name", "");
            if (callerName.isEmpty()) {
                callerName = ring.optString("caller_id_number", "");
            }
        }
        // The foreground service is promoted even when the CallKit update below is skipped.
        CallForegroundService.promoteToAnsweredCallWithMicrophone(ctx, "YunPhone通话中", callerName);
        // If the call is already answered or connected, its state is not set back to 11 and no
        // second update is sent.
        Integer existing = callStates.get(uuid);
        if (existing != null
                && (existing == 11
                || existing == 5)) {
            Log.i(TAG, "reportAnswering skip CallKit uuid=" + uuid + " already=" + existing);
            return;
        }
        callStates.put(uuid, 11);
        postCallKitState(uuid, 11, "reportAnswering");
        // Posted to the same main looper after the state update, so the earpiece route is reported
        // after updateCallState runs.
        mainHandler.post(() ->
                reportAudioRoute(ctx, uuid,
                        CallAudioRouteManager.callKitRouteFromName("earpiece"),
                        CallAudioRouteManager.buildSupportMask(false)));
    }

    @Override
    public void updateCallStateConnected(Context context, String callUuid) {
        String uuid = resolveUuid(callUuid);
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        // Overwrites any earlier state, including 11 from reportAnswering.
        callStates.put(uuid, 5);
        postCallKitState(uuid, 5, "updateCallStateConnected");
    }

    @Override
    public void reportAudioRoute(Context context, String callUuid, int route, int supportMask) {
        String uuid = resolveUuid(callUuid);
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        // Exceptions from the vendor API are logged and swallowed, so a failed route report never
        // throws to the caller.
        try {
            VivoCallKitHelper.manager().reportCallAudioRouteEvent(uuid, route, supportMask);
            Log.i(TAG, "reportAudioRoute uuid=" + uuid + " route=" + route + " support=" + supportMask);
        } catch (Throwable e) {
            Log.w(TAG, "reportAudioRoute failed", e);
        }
    }

    @Override
    public void reportMute(Context context, String callUuid, boolean mute) {
        String uuid = resolveUuid(callUuid);
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        try {
            VivoCallKitHelper.manager().reportCallMuteEvent(uuid, mute);
            Log.i(TAG, "reportMute uuid=" + uuid + " muted=" + mute);
        } catch (Throwable e) {
            Log.w(TAG, "reportMute failed", e);
        }
    }

    @Override
    public void dismissIncoming(Context context, String callUuid) {
        String uuid = resolveUuid(callUuid);
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        // A null context, as passed from the system callback, falls back to the application
        // context.
        Context ctx = context != null ? context : VivoPushBootstrap.resolveAppContext(null);
        VendorVoipRingAlert.stop(ctx, uuid);
        VendorVoipRingKeepalive.stop(ctx, uuid);
        CallForegroundService.requestStop(ctx);
        VoipColdStartPrefs.clearActiveRing(ctx);
        VendorCallUuidLookup.removeIgnoreCase(activeSessions, uuid);
        VendorCallUuidLookup.removeIgnoreCase(callStates, uuid);
        // The map entries are already gone when the main thread sends state 7, so isCallActive
        // reports false for this call from here on.
        postCallKitState(uuid, 7, "dismissIncoming");
    }

    @Override
    public void endCall(Context context, String callUuid) {
        dismissIncoming(context, callUuid);
    }

    @Override
    public void dismissAll(Context context) {
        // Iterating a ConcurrentHashMap key set while dismissIncoming removes entries does not
        // throw. The clears afterwards also drop states whose uuid has no ring payload.
        for (String uuid : activeSessions.keySet()) {
            dismissIncoming(context, uuid);
        }
        activeSessions.clear();
        callStates.clear();
    }
}
