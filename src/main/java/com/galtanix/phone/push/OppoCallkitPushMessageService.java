/*
 * Receives call-kit data messages from the push SDK and passes VoIP call payloads on.
 * onCallkitMessageReceived turns a null id or content into an empty string and delegates to
 * handleCallkitPayload, which drops non-VoIP content, parses the JSON, backfills message_id and
 * hands the object and its channel_uuid to the OppoVoipPushAdapter singleton.
 */
package com.galtanix.phone.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.CallkitDataMessage;
import com.heytap.msp.push.service.EnhancedDataMessageService;
import com.galtanix.phone.voippush.OppoVoipPushAdapter;
import com.galtanix.phone.voippush.VoipPushMessageNormalizer;

import org.json.JSONObject;

/**
 * 接收 OPPO 呼叫消息（{@link CallkitDataMessage}）的入口，
 * 将 VoIP 来电载荷交给 {@link OppoVoipPushAdapter} 处理。
 */
public class OppoCallkitPushMessageService extends EnhancedDataMessageService {

    private static final String TAG = "TPush.OppoCallkitService";

    @Override
    public void onCallkitMessageReceived(CallkitDataMessage callkitDataMessage) {
        if (callkitDataMessage == null) {
            return;
        }
        // The application context is passed on so the handler does not hold this service instance.
        Context context = getApplicationContext();
        String messageId = callkitDataMessage.getMessageID() == null ? "" : callkitDataMessage.getMessageID();
        String content = callkitDataMessage.getContent() == null ? "" : callkitDataMessage.getContent();
        Log.i(TAG, "onCallkitMessageReceived messageId=" + messageId
                + " path=" + callkitDataMessage.getMessagePathType());
        handleCallkitPayload(context, messageId, content);
    }

    /**
     * 解析 CallKit 消息内容；仅处理 VoIP 呼叫载荷，缺少 message_id 时补上。
     */
    static void handleCallkitPayload(Context context, String messageId, String content) {
        // Blank or whitespace-only content stops here, before the VoIP check.
        if (context == null || content == null || content.trim().isEmpty()) {
            return;
        }
        if (!VoipPushMessageNormalizer.isVoipCallPayload(content)) {
            Log.w(TAG, "非 VoIP callstatus 消息，忽略");
            return;
        }
        try {
            JSONObject callPayload = new JSONObject(content.trim());
            // E.g. content {"channel_uuid":"c1"} with messageId "m9" becomes
            // {"channel_uuid":"c1","message_id":"m9"}; a message_id already in the payload is
            // kept.
            if (messageId != null && !messageId.isEmpty() && !callPayload.has("message_id")) {
                callPayload.put("message_id", messageId);
            }
            // A missing channel_uuid is passed as an empty string.
            String channelUuid = callPayload.optString("channel_uuid", "");
            OppoVoipPushAdapter.getInstance().handleIncomingMessage(context, callPayload, channelUuid);
        } catch (Exception e) {
            // Parse errors and exceptions from the adapter are logged and the message is dropped.
            Log.e(TAG, "解析 CallKit 消息失败", e);
        }
    }
}
