/*
 * Entry point for the push SDK's compatible data-message callback: it turns null content, title
 * and message id into empty strings and forwards every message to
 * PushMessageHandler.handleIncomingMessage.
 */
package com.galtanix.phone.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

/**
 * OPPO 兼容推送消息服务，消息到达时转交 {@link PushMessageHandler}。
 */
public class OppoCompatPushMessageService extends CompatibleDataMessageCallbackService {
    private static final String TAG = "TPush.OppoCompatService";

    /**
     * 收到推送消息时调用此方法
     *
     * @param context 此参数为android.content.Context，而非CompatibleDataMessageCallbackService
     * @param dataMessage 消息内容
     */
    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        if (dataMessage == null) {
            return;
        }
        String message = dataMessage.getContent() == null ? "" : dataMessage.getContent();
        String title = dataMessage.getTitle() == null ? "" : dataMessage.getTitle();
        String messageId = dataMessage.getMessageID() == null ? "" : dataMessage.getMessageID();
        Log.i(TAG, "收到 OPPO 兼容推送消息: " + dataMessage);
        // Unlike the plain data-message service, this path does no VoIP filtering, so call
        // payloads also reach PushMessageHandler from here.
        PushMessageHandler.handleIncomingMessage(context, messageId, title, message);
    }
}
