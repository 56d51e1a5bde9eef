/*
 * Writes diagnostic logcat lines about VoIP push registration on OPPO and Vivo devices, all under
 * one tag. logBeforeVoipSdkInit picks a per-vendor probe using the device checks in
 * VoipCapabilityHelper. logOppoHeytapRegIdReady records the Heytap result and reruns the OPPO
 * probe. logRegisterResult prints the reported capability fields and both tokens, then says which
 * channel the server push uses. Tokens pass through maskToken, so only their ends appear; the
 * class reads helper results and only logs them.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.vivo.push.PushClient;

/**
 * VoIP 推送注册日志。
 *
 * <p>服务端 VoIP 推送使用 token_p（厂商 regId）：
 * <ul>
 *   <li>OPPO：{@code token_p} 与 Heytap register 得到的 regId 相同。</li>
 *   <li>VIVO：{@code token_p} = {@code regId}。</li>
 *   <li>其它/无厂商：仅 TPNS 兜底。</li>
 * </ul>
 *
 * <p>{@code adb logcat -s TPush.Voip:I}
 */
public final class VoipPushRegisterLogger {

    /**
     * Public, so the same tag can be used as a logcat filter; every line in this class is written
     * under it.
     */
    public static final String TAG = "TPush.Voip";

    private VoipPushRegisterLogger() {
    }

    /** Heytap 注册拿到 regId 后调用 */
    public static void logOppoHeytapRegIdReady(Context ctx, String regId, int heytapRegisterCode) {
        Log.i(TAG, "── OPPO 推送 regId（VoIP token_p 同源）──");
        Log.i(TAG, "HeytapRegister.code=" + heytapRegisterCode + " regId=" + maskToken(regId));
        logOppoCallkitProbe(ctx, "HeytapRegister 后");
    }

    /** VoIP SDK 初始化前：按机型输出 OPPO / Vivo 能力探测 */
    public static void logBeforeVoipSdkInit(Context ctx) {
        Log.i(TAG, "======== 开始 VoIP SDK 初始化与能力上报 ========");
        Log.i(TAG, "device=" + Build.MANUFACTURER + " " + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);

        // OPPO is tested before Vivo, so a device that matches both checks only gets the OPPO
        // probe.
        if (VoipCapabilityHelper.isOppoDevice()) {
            logOppoCallkitProbe(ctx, "Register 完成前");
        } else if (VoipCapabilityHelper.isVivoDevice()) {
            logVivoVoipProbe(ctx);
        } else {
            Log.i(TAG, "非 OPPO/Vivo 机型，VoIP 厂商通道不可用");
        }
    }

    /**
     * 注册完成后：上报字段 + token/token_p 对照。
     */
    public static void logRegisterResult(Context ctx,
                                         VoipPushCapabilities voipCaps,
                                         String tpnsLoginToken,
                                         String tpnsTokenType,
                                         String tokenP,
                                         boolean manufacturerOnLoginOk) {
        // A null capabilities object is replaced by a default, so the field reads below cannot
        // throw.
        VoipPushCapabilities caps = voipCaps != null ? voipCaps : new VoipPushCapabilities(0, VoipPushVendor.NONE, false);

        Log.i(TAG, "── VoIP 登录上报字段 ──");
        Log.i(TAG, "isSupportVoipPush=" + caps.isSupportVoipPush);
        Log.i(TAG, "voipPushVendor=" + caps.voipPushVendor.wire);
        Log.i(TAG, "vivoTransmissionOnly=" + caps.vivoTransmissionOnly);

        Log.i(TAG, "── Token 对照 ──");
        Log.i(TAG, "login.token(TPNS)=" + maskToken(tpnsLoginToken));
        Log.i(TAG, "login.token_p(厂商regId)=" + maskToken(tokenP) + " vendor=" + tpnsTokenType);

        // The vendor is checked before vivoTransmissionOnly, so the transmission-only warning
        // appears only when the vendor is neither OPPO nor VIVO. manufacturerOnLoginOk is shown as
        // the CallKit result for OPPO and as the VoIP Kit result for Vivo.
        if (VoipPushVendor.OPPO.equals(caps.voipPushVendor)) {
            Log.i(TAG, "OPPO VoIP 说明：服务端 VoIP 推送使用 token_p(regId)，与 Heytap register 相同");
            Log.i(TAG, "CallKitManager.register=" + (manufacturerOnLoginOk ? "成功" : "未执行/失败"));
        } else if (VoipPushVendor.VIVO.equals(caps.voipPushVendor)) {
            Log.i(TAG, "Vivo VoIP 说明：服务端 VoIP 推送使用 token_p(regId)");
            Log.i(TAG, "Vivo VoIP Kit init=" + (manufacturerOnLoginOk ? "成功" : "未执行/失败"));
        } else if (caps.vivoTransmissionOnly) {
            Log.w(TAG, "Vivo 仅透传兜底（无 VoIP Kit），VoIP 走 TPNS/透传路径");
        } else {
            Log.i(TAG, "当前设备不走厂商 VoIP，仅 TPNS 兜底");
        }

        // An extra OPPO probe runs only when support is reported as 0 on an OPPO device, so the
        // log shows which CallKit check failed.
        if (caps.isSupportVoipPush == 0 && VoipCapabilityHelper.isOppoDevice()) {
            logOppoCallkitProbe(ctx, "能力=0 诊断");
        }

        Log.i(TAG, "======== VoIP Register 日志结束 ========");
    }

    /**
     * Only the two Heytap calls are inside the try, so if either throws its value is logged as
     * false. The later OppoCallKitHelper calls sit outside the try, and any exception they throw
     * reaches the caller. A null context logs nothing.
     */
    static void logOppoCallkitProbe(Context ctx, String phase) {
        if (ctx == null) {
            return;
        }
        boolean heytapSupport = false;
        boolean heytapCallkit = false;
        try {
            heytapSupport = HeytapPushManager.isSupportPush(ctx);
            heytapCallkit = OppoCallKitHelper.isHeytapSupportCallkit(ctx);
        } catch (Throwable e) {
            Log.w(TAG, phase + " OPPO 能力 API 异常", e);
        }
        boolean callkitReady = OppoCallKitHelper.isCallKitRuntimeReady(ctx);
        int onCode = OppoCallKitHelper.lastOnCode();
        boolean callkitSupported = OppoCallKitHelper.isSupported(ctx);

        Log.i(TAG, "── OPPO CallKit 探测 [" + phase + "] ──");
        Log.i(TAG, "HeytapPushManager.isSupportPush=" + heytapSupport);
        Log.i(TAG, "HeytapPushManager.isSupportCallkit=" + heytapCallkit);
        Log.i(TAG, "CallKitManager.on() 返回码=" + onCode + " (" + OppoCallKitHelper.describeOnCode(onCode)
                + ") runtimeReady=" + callkitReady);
        Log.i(TAG, "综合 VoIP 可用=" + callkitSupported + " (需 isSupportCallkit && runtimeReady)");
    }

    /**
     * Every step, including the PushClient lookup, runs inside one try. A null context or a
     * failing SDK call therefore ends the probe with a single warning and does not reach
     * logBeforeVoipSdkInit.
     */
    private static void logVivoVoipProbe(Context ctx) {
        Log.i(TAG, "── Vivo VoIP Kit 探测 ──");
        try {
            PushClient client = PushClient.getInstance(ctx.getApplicationContext());
            boolean supportPush = client.isSupport();
            boolean pushSupportVoip = VoipCapabilityHelper.isSupportVivoVoipKit(ctx);
            boolean runtimeReady = VivoCallKitHelper.isCallKitRuntimeReady(ctx);
            int onCode = VivoCallKitHelper.lastOnCode();
            boolean callkitSupported = VivoCallKitHelper.isSupported(ctx);

            Log.i(TAG, "PushClient.isSupport=" + supportPush);
            Log.i(TAG, "PushClient.isPushSupport(1<<19)=" + pushSupportVoip);
            Log.i(TAG, "CallKitManager.on() 返回码=" + onCode + " (" + OppoCallKitHelper.describeOnCode(onCode)
                    + ") runtimeReady=" + runtimeReady);
            Log.i(TAG, "综合 VoIP 可用=" + callkitSupported + " (需 isPushSupport && runtimeReady)");
        } catch (Throwable e) {
            Log.w(TAG, "Vivo VoIP 探测异常", e);
        }
    }

    /**
     * Null or empty gives a placeholder. Up to 12 chars keeps at most the first 4, so "abc"
     * becomes "abc***". Longer tokens keep the first 8 and last 4 plus the length, so a 20-char
     * token prints its first 8, "...", its last 4 and "(len=20)".
     */
    static String maskToken(String token) {
        if (token == null || token.isEmpty()) {
            return "(空)";
        }
        if (token.length() <= 12) {
            return token.substring(0, Math.min(4, token.length())) + "***";
        }
        return token.substring(0, 8) + "..." + token.substring(token.length() - 4)
                + " (len=" + token.length() + ")";
    }
}
