/*
 * Handles the push SDK's plain data messages. Null fields become empty strings, content recognised
 * as a VoIP call payload is dropped, and every other message goes to
 * PushMessageHandler.handleIncomingMessageWithMeta with the same fixed trailing arguments.
 */
package com.galtanix.phone.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;
import com.galtanix.phone.voippush.VoipPushMessageNormalizer;

/**
 * OPPO 普通透传消息监听器。
 *
 * <p>VoIP 呼叫 JSON 由 {@link OppoCallkitPushMessageService} 处理，这里只转交其余消息。</p>
 */
public class OppoPushMessageService extends DataMessageCallbackService {

    private static final String TAG = "TPush.OppoPushService";

    /**
     * 收到推送消息时调用此方法
     * @param context 此参数为android.content.Context，而非DataMessageCallbackService
     * @param dataMessage 消息内容
     */
    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        if (dataMessage == null) {
            return;
        }
        // Nulls become empty strings before the VoIP check, so isVoipCallPayload never gets null
        // from here.
        String message = dataMessage.getContent() == null ? "" : dataMessage.getContent();
        String title = dataMessage.getTitle() == null ? "" : dataMessage.getTitle();
        String messageId = dataMessage.getMessageID() == null ? "" : dataMessage.getMessageID();
        Log.i(TAG, "收到 OPPO 普通透传消息: " + dataMessage);
        // VoIP 载荷由 Callkit 通道处理，普通透传中直接忽略
        if (VoipPushMessageNormalizer.isVoipCallPayload(message)) {
            Log.d(TAG, "VoIP payload 应经 CallkitPushMessageService 送达，普通透传忽略");
            return;
        }
        // Only non-VoIP messages reach this call, and each carries the same three trailing
        // strings, so the handler sees everything from this service tagged alike.
        PushMessageHandler.handleIncomingMessageWithMeta(
                context, messageId, title, message, PushMessageHandler.EVENT_TYPE_TEXT,
                VoipPushMessageNormalizer.SOURCE_TPNS, "");
    }
}
