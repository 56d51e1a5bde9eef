/*
 * Helpers between the vendor push receivers and React Native. They recognise call messages, whose
 * callstatus is ring or hangup, in raw push content, and tell vendor VoIP channels apart by
 * voip_push or push_channel. They also hand payloads to PushMessageHandler as onTextMessage events
 * and turn a capabilities object into the map returned to JS.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.galtanix.phone.push.PushMessageHandler;

import org.json.JSONObject;

/**
 * 识别各推送厂商 payload 中的通话消息，并派发 RN onTextMessage。
 */
public final class VoipPushMessageNormalizer {
  private static final String TAG = "Voip.Normalizer";

  /** 推送来源标识 */
  public static final String SOURCE_OPPO_VOIP = "oppo_voip";
  public static final String SOURCE_VIVO_VOIP = "vivo_voip";
  public static final String SOURCE_VIVO_TRANSMISSION = "vivo_transmission";
  public static final String SOURCE_TPNS = "tpns";

  private VoipPushMessageNormalizer() {}

  /** 判断厂商透传内层是否为通话 JSON（ring/hangup）。 */
  public static boolean isVoipCallPayload(String rawContent) {
    // Blank text, invalid JSON and JSON whose callstatus is neither "ring" nor "hangup" all yield
    // false.
    if (rawContent == null || rawContent.trim().isEmpty()) {
      return false;
    }
    try {
      JSONObject json = new JSONObject(rawContent.trim());
      String status = json.optString("callstatus", "");
      return "ring".equals(status) || "hangup".equals(status);
    } catch (Exception ignored) {
      return false;
    }
  }

  /** 是否为厂商 VoIP 专用通道（OPPO CallKit / Vivo VoIP），依据 voip_push 或 push_channel。 */
  public static boolean isVendorVoipChannel(JSONObject json) {
    if (json == null) {
      return false;
    }
    // voip_push equal to 1 is enough by itself; otherwise only the oppo_voip and vivo_voip channel
    // names count, so vivo_transmission and tpns do not.
    if (json.optInt("voip_push", 0) == 1) {
      return true;
    }
    String channel = json.optString("push_channel", "");
    return SOURCE_OPPO_VOIP.equals(channel) || SOURCE_VIVO_VOIP.equals(channel);
  }

  /** 将接收侧已规范化的 payload 投递给 JS。 */
  public static void emitToJs(
      Context context,
      JSONObject payload,
      String pushSource,
      String vendorCallUuid) {
    if (payload == null) {
      return;
    }
    String text = payload.toString();
    // The two uuid arguments use opposite precedence: the second prefers the payload's
    // channel_uuid and falls back to vendorCallUuid, while the last prefers vendorCallUuid and
    // falls back to channel_uuid.
    PushMessageHandler.handleIncomingMessageWithMeta(
        context,
        payload.optString("channel_uuid", vendorCallUuid != null ? vendorCallUuid : ""),
        "",
        text,
        PushMessageHandler.EVENT_TYPE_TEXT,
        pushSource,
        vendorCallUuid != null ? vendorCallUuid
            : payload.optString("channel_uuid", ""));
    Log.d(TAG, "emit source=" + pushSource + " uuid=" + vendorCallUuid);
  }

  public static WritableMap capabilitiesToMap(VoipPushCapabilities caps) {
    WritableMap map = Arguments.createMap();
    // A null capabilities object maps to the same values as no support: 0, the NONE wire name and
    // false.
    if (caps == null) {
      map.putInt("isSupportVoipPush", 0);
      map.putString("voipPushVendor", VoipPushVendor.NONE.wire);
      map.putBoolean("vivoTransmissionOnly", false);
      return map;
    }
    map.putInt("isSupportVoipPush", caps.isSupportVoipPush);
    map.putString("voipPushVendor", caps.voipPushVendor.wire);
    map.putBoolean("vivoTransmissionOnly", caps.vivoTransmissionOnly);
    return map;
  }
}
