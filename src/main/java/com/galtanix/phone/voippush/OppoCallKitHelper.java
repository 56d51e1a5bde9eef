/*
 * Decides whether the vendor CallKit path can be used and registers OppoCallKitCallback with
 * CallKitManager. Support needs two checks: the push SDK's isSupportCallkit answer, cached for the
 * process, and a runtime probe in which CallKitManager.on must return 0. ensureRegistered repeats
 * that probe and then registers the callback once. Cached state lives in static volatile fields
 * that are updated under the class lock, and lastOnCode keeps the latest on result for
 * diagnostics.
 */
package com.galtanix.phone.voippush;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.voip.service.CallKitManager;
import com.voip.service.VoipCall;
import com.galtanix.phone.rnwebrtc.MainActivity;

/**
 * OPPO CallKit 注册与判定。
 */
public final class OppoCallKitHelper {

  private static final String TAG = "Voip.OppoCallKit";

  private static volatile Boolean heytapCallkitSupported;
  private static volatile Boolean runtimeSupported;
  private static volatile boolean registered;
  /**
   * Integer.MIN_VALUE marks that on has not been called yet, and describeOnCode reports it as not
   * probed.
   */
  private static volatile int lastOnCode = Integer.MIN_VALUE;

  private OppoCallKitHelper() {
  }

  /** 最近一次 {@code CallKitManager.on(...)} 返回码。 */
  public static int lastOnCode() {
    return lastOnCode;
  }

  public static String describeOnCode(int code) {
    if (code == Integer.MIN_VALUE) {
      return "未探测";
    }
    switch (code) {
      case 0:
        return "ERROR_NONE(0)";
      case 5:
        return "ERROR_NOT_REGISTERED(5)";
      case 11:
        return "ERROR_FEATURE_UNSUPPORTED(11)·系统CallService(isWorkable=false)未加白/灰度未到";
      default:
        return "未知码(" + code + ")";
    }
  }

  /**
   * OPPO 推送 SDK 能力接口 HeytapPushManager.isSupportCallkit，结果缓存。
   */
  public static boolean isHeytapSupportCallkit(Context context) {
    if (context == null || !VoipCapabilityHelper.isOppoDevice()) {
      return false;
    }
    // Both true and false are cached, including the false set when the SDK call throws, so the SDK
    // is asked at most once per process.
    if (heytapCallkitSupported != null) {
      return heytapCallkitSupported;
    }
    synchronized (OppoCallKitHelper.class) {
      if (heytapCallkitSupported != null) {
        return heytapCallkitSupported;
      }
      try {
        heytapCallkitSupported = HeytapPushManager.isSupportCallkit(context.getApplicationContext());
      } catch (Throwable t) {
        Log.w(TAG, "isSupportCallkit 调用失败", t);
        heytapCallkitSupported = false;
      }
      Log.i(TAG, "isSupportCallkit=" + heytapCallkitSupported);
      return heytapCallkitSupported;
    }
  }

  /**
   * 运行期探测：CallKitManager.on(...) 是否返回 ERROR_NONE(0)。
   */
  public static boolean isCallKitRuntimeReady(Context context) {
    if (context == null || !VoipCapabilityHelper.isOppoDevice()) {
      return false;
    }
    // Only a successful probe is cached. A non-zero result leaves runtimeSupported unset, so every
    // later call runs on again.
    if (Boolean.TRUE.equals(runtimeSupported)) {
      return true;
    }
    synchronized (OppoCallKitHelper.class) {
      if (Boolean.TRUE.equals(runtimeSupported)) {
        return true;
      }
      // The cast assumes the application context is an Application instance.
      Application app = (Application) context.getApplicationContext();
      int onRet = CallKitManager.getInstance().on(app);
      lastOnCode = onRet;
      boolean ok = onRet == 0;
      if (ok) {
        runtimeSupported = Boolean.TRUE;
      }
      Log.i(TAG, "CallKitManager.on()=" + onRet + " (" + describeOnCode(onRet) + ") runtimeReady=" + ok);
      return ok;
    }
  }

  public static boolean isSupported(Context context) {
    // The && short-circuits, so the runtime probe runs only when the SDK reports support.
    return isHeytapSupportCallkit(context) && isCallKitRuntimeReady(context);
  }

  /** on 返回 ERROR_NONE 后调用 CallKitManager.register。 */
  public static boolean ensureRegistered(Context context) {
    if (context == null || !isCallKitRuntimeReady(context)) {
      if (context != null && VoipCapabilityHelper.isOppoDevice()) {
        Log.w(TAG, "ensureRegistered 失败：CallKitManager.on()!=ERROR_NONE，无法 register");
      }
      return false;
    }
    if (registered) {
      return true;
    }
    synchronized (OppoCallKitHelper.class) {
      if (registered) {
        return true;
      }
      Application app = (Application) context.getApplicationContext();
      CallKitManager manager = CallKitManager.getInstance();
      // on is called again even after a successful cached probe. A non-zero result clears
      // runtimeSupported, so the next isCallKitRuntimeReady probes afresh.
      int onRet = manager.on(app);
      lastOnCode = onRet;
      if (onRet != 0) {
        runtimeSupported = null;
        Log.w(
          TAG,
          "ensureRegistered 失败：on()=" + onRet + " (" + describeOnCode(onRet) + ")"
        );
        return false;
      }
      runtimeSupported = Boolean.TRUE;
      manager.register(OppoCallKitCallback.getInstance());
      // registered is set only after register returns, so if register throws, the flag stays false
      // and a later call retries.
      registered = true;
      Log.i(TAG, "CallKitManager.register ok");
      return true;
    }
  }

  public static boolean isCallKitRegistered() {
    return registered;
  }

  public static VoipCall buildIncomingCall(
      Context context, String callUuid, String messageId, String callerDisplay) {
    VoipCall call = new VoipCall();
    call.setCallId(callUuid);
    // A null or empty messageId falls back to callUuid. For example, callUuid "abc" with
    // messageId "" gives msgId "abc".
    call.setMsgId((messageId == null || messageId.isEmpty()) ? callUuid : messageId);
    call.setVoipCallType(0);
    call.setUserName(callerDisplay != null ? callerDisplay : "");
    call.setDirection(1);
    call.setVoipCallState(4);
    call.setVoiceAnswerSupported(true);
    call.setShowBannerForIncomingCall(true);
    call.setConferenceCall(false);
    // Without a context, the package and activity names stay unset.
    if (context != null) {
      call.setPackageName(context.getPackageName());
      call.setActivityName(MainActivity.class.getName());
    }
    return call;
  }

  public static CallKitManager manager() {
    return CallKitManager.getInstance();
  }
}
