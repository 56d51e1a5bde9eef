/*
 * Decides whether the VIVO system call kit can be used and registers the shared callback with it,
 * in the order on, then register, then incoming reports built by buildIncomingCall. The result of
 * CallKitManager.on(), with 0 meaning success, is the only gate. isCallKitRuntimeReady caches a
 * success in runtimeSupported, and ensureRegistered calls on() once more under the class lock
 * before registering. All mutable state is static and volatile, and every write to it happens
 * inside the class lock.
 */
package com.galtanix.phone.voippush;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.voip.service.CallKitManager;
import com.voip.service.VoipCall;
import com.galtanix.phone.rnwebrtc.MainActivity;

/**
 * VIVO CallKit（ClientAPI）— on → register → reportIncomingCall。
 * <p>
 * 运行时以 {@link CallKitManager#on} 结果为准。
 * </p>
 */
public final class VivoCallKitHelper {

    private static final String TAG = "Voip.VivoCallKit";

    /**
     * Set after the first successful register and never cleared in this class, so later
     * ensureRegistered calls return early.
     */
    private static volatile boolean registered;
    /** 最近一次 on() 错误码（日志排障） */
    private static volatile int lastOnCode = Integer.MIN_VALUE;
    /** 缓存 on() 成功结果，避免每次 isSupported 都调用系统接口 */
    private static volatile Boolean runtimeSupported;

    private VivoCallKitHelper() {}

    public static int lastOnCode() {
        return lastOnCode;
    }

    /** VIVO 设备且 on()==ERROR_NONE → 走系统 Kit */
    public static boolean isCallKitRuntimeReady(Context context) {
        if (context == null || !VoipCapabilityHelper.isVivoDevice()) {
            return false;
        }
        // Only a success is cached. A failed on() leaves the field null, so each later call on a
        // VIVO device tries on() again.
        if (Boolean.TRUE.equals(runtimeSupported)) {
            return true;
        }
        synchronized (VivoCallKitHelper.class) {
            if (Boolean.TRUE.equals(runtimeSupported)) {
                return true;
            }
            // on() is passed the application context cast to Application.
            Application app = (Application) context.getApplicationContext();
            int onCode = CallKitManager.getInstance().on(app);
            lastOnCode = onCode;
            boolean ready = onCode == 0;
            if (ready) {
                runtimeSupported = Boolean.TRUE;
            }
            Log.i(TAG, "CallKitManager.on()=" + onCode + " ("
                    + OppoCallKitHelper.describeOnCode(onCode) + ") runtimeReady=" + ready);
            return ready;
        }
    }

    /** VIVO 设备且运行时 CallKit 可用 */
    public static boolean isSupported(Context context) {
        return VoipCapabilityHelper.isSupportVivoVoipKit(context) && isCallKitRuntimeReady(context);
    }

    /**
     * on() 成功后调用，注册厂商回调。
     *
     * @return CallKitManager 已 register 到厂商回调
     */
    public static boolean ensureRegistered(Context context) {
        // isCallKitRuntimeReady may itself call on() the first time. A false result skips
        // registration, and the warning is logged only on VIVO devices.
        if (context == null || !isCallKitRuntimeReady(context)) {
            if (context != null && VoipCapabilityHelper.isVivoDevice()) {
                Log.w(TAG, "ensureRegistered 失败：CallKitManager.on()!=ERROR_NONE，无法 register");
            }
            return false;
        }
        if (registered) {
            return true;
        }
        synchronized (VivoCallKitHelper.class) {
            if (registered) {
                return true;
            }
            Application app = (Application) context.getApplicationContext();
            CallKitManager kit = CallKitManager.getInstance();
            int onCode = kit.on(app);
            lastOnCode = onCode;
            if (onCode != 0) {
                // A failure here clears the cached success, so the next readiness check calls on()
                // again instead of trusting a stale true.
                runtimeSupported = null;
                Log.w(TAG, "ensureRegistered 失败：on()=" + onCode + " ("
                        + OppoCallKitHelper.describeOnCode(onCode) + ")");
                return false;
            }
            runtimeSupported = Boolean.TRUE;
            kit.register(VivoCallKitCallback.getInstance());
            registered = true;
            Log.i(TAG, "CallKitManager.register ok");
            return true;
        }
    }

    public static boolean isCallKitRegistered() {
        return registered;
    }

    /** 组装上报用 {@link VoipCall}。 */
    public static VoipCall buildIncomingCall(
            Context context,
            String callUuid,
            String messageId,
            String callerDisplay) {
        VoipCall call = new VoipCall();
        call.setCallId(callUuid);
        // A null or empty message id falls back to the call uuid, so the report carries an id
        // whenever callUuid is set.
        call.setMsgId(messageId == null || messageId.isEmpty() ? callUuid : messageId);
        call.setVoipCallType(0);
        call.setUserName(callerDisplay == null ? "" : callerDisplay);
        call.setDirection(1);
        call.setVoipCallState(4);
        call.setVoiceAnswerSupported(true);
        call.setShowBannerForIncomingCall(true);
        call.setConferenceCall(false);
        // With a null context the call is returned without package, activity or avatar.
        if (context != null) {
            call.setPackageName(context.getPackageName());
            call.setActivityName(MainActivity.class.getName());
            VoipCallUserProfileHelper.applyVivoIncomingAvatar(call, context);
        }
        return call;
    }

    public static CallKitManager manager() {
        return CallKitManager.getInstance();
    }
}
