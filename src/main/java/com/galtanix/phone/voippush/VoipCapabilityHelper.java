/*
 * Works out which vendor VoIP path the device can use from the manufacturer string, the OPPO
 * CallKit helper and the vivo PushClient. resolve runs both probes, prefers OPPO when both pass,
 * and otherwise reports no native VoIP. A vivo device whose push client works without the VoIP bit
 * is marked as transmission-only. Each probe turns failure into false, so resolve always returns
 * an object.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.vivo.push.PushClient;

/**
 * 解析当前设备的 VoIP 能力（OPPO CallKit / Vivo VoIP 通道）。
 */
public final class VoipCapabilityHelper {
  private static final String TAG = "Voip.Capability";
  /** vivo PushClient 的 VoIP 能力位 */
  private static final int VIVO_PUSH_SUPPORT_VOIP = 0x00080000;

  private VoipCapabilityHelper() {}

  /** 是否 OPPO 家族设备（OPPO / OnePlus / realme）。 */
  public static boolean isOppoDevice() {
    String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
    return manufacturer.contains("oppo")
        || manufacturer.contains("oneplus")
        || manufacturer.contains("realme");
  }

  public static boolean isVivoDevice() {
    String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
    return manufacturer.contains("vivo") || manufacturer.contains("iqoo");
  }

  public static boolean isSupportOppoCallkit(Context context) {
    return OppoCallKitHelper.isSupported(context);
  }

  /**
   * vivo VoIP 通道。
   * <p>使用 {@code PushClient.isPushSupport(VOIP)} 判断。
   */
  public static boolean isSupportVivoVoipKit(Context context) {
    if (context == null || !isVivoDevice()) {
      return false;
    }
    try {
      PushClient pushClient = PushClient.getInstance(context.getApplicationContext());
      // The VoIP bit is queried only after the client reports general push support.
      if (!pushClient.isSupport()) {
        return false;
      }
      return pushClient.isPushSupport(VIVO_PUSH_SUPPORT_VOIP);
    } catch (Throwable e) {
      Log.w(TAG, "isPushSupport(voip) 调用失败", e);
      return false;
    }
  }

  public static VoipPushCapabilities resolve(Context context) {
    boolean supportOppo = isSupportOppoCallkit(context);
    boolean supportVivo = isSupportVivoVoipKit(context);
    // Both probes have already run, so on a device where both pass, OPPO wins over vivo.
    if (supportOppo) {
      return new VoipPushCapabilities(
          1,
          VoipPushVendor.OPPO,
          false);
    }
    if (supportVivo) {
      return new VoipPushCapabilities(
          1,
          VoipPushVendor.VIVO,
          false);
    }
    boolean vivoTransmissionOnly;
    // Example: a vivo phone whose PushClient is supported but lacks the VoIP bit ends with 0, NONE
    // and vivoTransmissionOnly true.
    if (isVivoDevice() && context != null && !supportVivo) {
      try {
        vivoTransmissionOnly = PushClient.getInstance(context.getApplicationContext()).isSupport();
      } catch (Throwable e) {
        vivoTransmissionOnly = false;
      }
    } else {
      vivoTransmissionOnly = false;
    }
    return new VoipPushCapabilities(
        0,
        VoipPushVendor.NONE,
        vivoTransmissionOnly);
  }
}
