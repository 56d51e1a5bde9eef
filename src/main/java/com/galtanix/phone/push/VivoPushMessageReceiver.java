/*
 * Receives callbacks from the vivo push SDK and routes each message into the app's push handling.
 * Every callback except onForegroundMessageArrived first calls VivoPushBootstrap.ensureReady.
 * Payloads that VoipPushMessageNormalizer recognises as VoIP calls go to a VoIP path: call
 * messages go to VivoVoipPushAdapter, and transmission messages go to PushMessageHandler's vendor
 * VoIP router. Other transmission messages and notification clicks go to PushMessageHandler's
 * generic handlers.
 */
package com.galtanix.phone.push;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.CallMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.galtanix.phone.voippush.VendorVoipMonitorDebugLog;
import com.galtanix.phone.voippush.VivoVoipPushAdapter;
import com.galtanix.phone.voippush.VoipPushMessageNormalizer;
import com.galtanix.phone.voippush.VoipPushRegisterLogger;

import org.json.JSONObject;

/**
 * vivo 推送消息接收器。
 *
 * <p>
 * VoIP 来电负载走 {@link #onCallMessage(CallMessage)}，
 * 转交给 VivoVoipPushAdapter 处理。
 */
public class VivoPushMessageReceiver extends OpenClientPushMessageReceiver {

    private static final String TAG = "TPush.VivoPushReceiver";

    static {
        Log.i(TAG, "VivoPushMessageReceiver class loaded");
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        // Bootstrap runs before anything else so the SDK is ready even when this callback is the
        // first entry point after process start.
        VivoPushBootstrap.ensureReady(context);
        Log.i(TAG, "onReceiveRegId regId=" + maskRegId(regId));
    }

    /**
     * 仅 callstatus 负载转交 VivoVoipPushAdapter，其余负载忽略。
     */
    @Override
    public void onCallMessage(CallMessage message) {
        Log.i(TAG, ">>> onCallMessage 入口 <<<");
        // This callback carries no Context, so one is taken from the bootstrap, with
        // resolveAppContext as a second source; the message is dropped if neither yields one.
        Context context = VivoPushBootstrap.ensureReady(null);
        if (context == null) {
            context = VivoPushBootstrap.resolveAppContext(null);
        }
        if (context == null || message == null) {
            Log.e(TAG, "onCallMessage 中止：context=" + (context != null) + " message=" + (message != null));
            return;
        }

        // Null message and id become empty strings, so the length log, the payload check and the
        // JSON parse never see null.
        String raw = message.getMessage() == null ? "" : message.getMessage();
        String msgId = message.getMsgId() == null ? "" : message.getMsgId();
        Log.i(TAG, "onCallMessage msgId=" + msgId + " contentLen=" + raw.length());

        if (!VoipPushMessageNormalizer.isVoipCallPayload(raw)) {
            // Only the first 120 characters are logged, via abbrev.
            Log.w(TAG, "onCallMessage 非 callstatus 负载，忽略: " + abbrev(raw));
            return;
        }
        try {
            // The payload is trimmed before parsing; a parse or routing failure is logged by the
            // catch below and the message is dropped.
            JSONObject obj = new JSONObject(raw.trim());
            // The SDK message id is added only when the JSON has no message_id of its own and the
            // SDK id is non-empty; an id already in the payload wins.
            if (!obj.has("message_id") && !msgId.isEmpty()) {
                obj.put("message_id", msgId);
            }
            // A missing channel_uuid gives an empty uuid, which is still passed to the adapter.
            String uuid = obj.optString("channel_uuid", "");
            Log.i(VoipPushRegisterLogger.TAG, "Vivo onCallMessage 路由 adapter uuid=" + uuid + " callstatus=" + obj.optString("callstatus", ""));
            VendorVoipMonitorDebugLog.emitRingPayload(context, "VIVO", "onCallMessage", obj);
            VivoVoipPushAdapter.getInstance().handleIncomingMessage(context, obj, uuid);
        } catch (Exception e) {
            Log.e(TAG, "onCallMessage 解析失败", e);
        }
    }

    /**
     * 透传消息：VoIP 负载优先走厂商 VoIP 路由，否则按普通消息处理。
     */
    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
        Log.i(TAG, ">>> onTransmissionMessage 入口 <<<");
        // The bootstrap's context is preferred; if it returns null, the callback's own context is
        // used.
        Context ctx = VivoPushBootstrap.ensureReady(context);
        if (message == null) {
            Log.w(TAG, "onTransmissionMessage: message 为空");
            return;
        }
        if (ctx == null) {
            ctx = context;
        }
        String payload = message.getMessage() == null ? "" : message.getMessage();
        String msgId = String.valueOf(message.getMsgId());
        Log.i(TAG, "onTransmissionMessage msgId=" + msgId + " contentLen=" + payload.length());
        if (VoipPushMessageNormalizer.isVoipCallPayload(payload)) {
            Log.i(VoipPushRegisterLogger.TAG, "Vivo 透传 VoIP 负载，source=vivo_transmission");
            // If the vendor router declines the payload, control falls through to the generic
            // handler below.
            if (PushMessageHandler.tryRouteVendorVoipMessage(ctx, payload,
                    VoipPushMessageNormalizer.SOURCE_VIVO_TRANSMISSION)) {
                return;
            }
        }
        // Transmission messages have no title, so an empty one is passed, tagged with the
        // onTextMessage/tpns labels.
        PushMessageHandler.handleIncomingMessageWithMeta(ctx, msgId, "", payload,
                PushMessageHandler.EVENT_TYPE_TEXT, VoipPushMessageNormalizer.SOURCE_TPNS, "");
    }

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
        VivoPushBootstrap.ensureReady(context);
        if (message == null) {
            return;
        }
        String title = message.getTitle() == null ? "" : message.getTitle();
        String content = message.getContent() == null ? "" : message.getContent();
        Log.i(TAG, "onNotificationMessageClicked title=" + title);
        // The callback's context is passed here, not the result of ensureReady.
        PushMessageHandler.handleIncomingMessage(context, String.valueOf(message.getMsgId()), title, content);
    }

    @Override
    public void onForegroundMessageArrived(UPSNotificationMessage message) {
        Log.i(TAG, "onForegroundMessageArrived: " + message);
    }

    private static String abbrev(String s) {
        if (s == null) {
            return "";
        }
        // Long strings are cut for logging: a 200-character payload logs as its first 120
        // characters plus "...".
        return s.length() > 120 ? s.substring(0, 120) + "..." : s;
    }

    private static String maskRegId(String regId) {
        if (regId == null || regId.isEmpty()) {
            return "(空)";
        }
        // Short ids keep only their first 4 characters plus "***". Longer ids keep the first 8 and
        // last 4, so a 20-character id logs as 15 characters with "..." in between.
        if (regId.length() <= 12) {
            return regId.substring(0, 4) + "***";
        }
        return regId.substring(0, 8) + "..." + regId.substring(regId.length() - 4);
    }
}
