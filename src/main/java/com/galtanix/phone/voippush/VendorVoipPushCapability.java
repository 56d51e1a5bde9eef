/*
 * Contract for one vendor's native call integration: support check and registration, taking over
 * signaling payloads, reporting answer, connect, audio route and mute, and tearing calls down.
 */
package com.galtanix.phone.voippush;

import android.content.Context;

import org.json.JSONObject;

/**
 * 厂商 VoIP 推送能力抽象：一厂商一个实现类。
 */
public interface VendorVoipPushCapability {

    VoipPushVendor getVendor();

    boolean isSupported(Context context);

    void init(Context context);

    void register(Context context);

    /**
     * 处理已解析的 VoIP 信令载荷。
     *
     * @return true 表示已接管该消息。
     */
    boolean handleIncomingMessage(Context context, JSONObject messageJson, String channelUuid);

    /**
     * Takes no Context, unlike the other call reports; the OPPO implementation obtains one itself.
     */
    void reportAnswering(String channelUuid);

    void updateCallStateConnected(Context context, String channelUuid);

    /**
     * In the OPPO implementation the route comes from CallAudioRouteManager.callKitRouteFromName
     * and the support value from buildSupportMask.
     */
    void reportAudioRoute(Context context, String channelUuid, int cxRoute, int cxSupport);

    void reportMute(Context context, String channelUuid, boolean muted);

    void dismissIncoming(Context context, String channelUuid);

    void endCall(Context context, String channelUuid);

    void dismissAll(Context context);
}
