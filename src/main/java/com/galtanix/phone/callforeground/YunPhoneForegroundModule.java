/*
 * Exposes to React Native JS a set of methods that drive two Android services, a call foreground
 * service and a KeepAlive foreground service, plus helpers for incoming-ring bookkeeping, a JS
 * freeze probe and wake-lock settings. Most methods build an explicit Intent with an action string
 * and extras and deliver it through startService or, on Android O and later,
 * ContextCompat.startForegroundService. Others call a running KeepAlive instance directly, found
 * through its static getRunningInstance. Every bridge method resolves with null on success, and an
 * exception caught in a method's try block rejects with a code specific to that method.
 */
package com.galtanix.phone.callforeground;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 通话前台服务与 KeepAlive 前台服务的桥接模块。
 */
public class YunPhoneForegroundModule extends ReactContextBaseJavaModule {

    private static final String TAG = "YunPhone.CallFg";

    public YunPhoneForegroundModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS reaches this module as NativeModules.YunPhoneForegroundModule, so changing this
        // string breaks every caller.
        return "YunPhoneForegroundModule";
    }

    /** 未传 ringUuid 时的重载（供 Java 调用；JS 按名称只注册下方完整签名） */
    public void startCallForeground(
            int notificationId,
            String title,
            String text,
            boolean includeMicrophoneFg,
            Promise promise
    ) {
        // Delegates with a null ringUuid, which the full overload turns into an empty string, so
        // no ring_uuid extra is sent.
        startCallForeground(notificationId, title, text, includeMicrophoneFg, null, promise);
    }

    @ReactMethod
    public void startCallForeground(
            int notificationId,
            String title,
            String text,
            boolean includeMicrophoneFg,
            String ringUuid,
            Promise promise
    ) {
        try {
            Context context = getReactApplicationContext();
            // Null maps to an empty string, and trimming turns a whitespace-only id such as "  "
            // into "" as well, so both are treated as absent below.
            String trimmedUuid = ringUuid != null ? ringUuid.trim() : "";
            // Only the lengths of ringUuid and text are logged, while the title is logged in full.
            Log.i(TAG, "startCallForeground: bridge nid=" + notificationId + " sdk=" + Build.VERSION.SDK_INT
                    + " mfr=" + Build.MANUFACTURER + "/" + Build.MODEL
                    + " micFg=" + includeMicrophoneFg
                    + " ringUuidLen=" + trimmedUuid.length()
                    + " title=" + (title != null ? title : "") + " textLen=" + (text != null ? text.length() : 0));
            Intent intent = new Intent(context, CallForegroundService.class);
            intent.setAction(CallForegroundService.ACTION_START);
            intent.putExtra("notification_id", notificationId);
            // Null title and text are sent as empty strings, so the service gets a non-null value
            // for both extras.
            intent.putExtra("title", title != null ? title : "");
            intent.putExtra("text", text != null ? text : "");
            intent.putExtra("include_microphone_fg", includeMicrophoneFg);
            if (!trimmedUuid.isEmpty()) {
                intent.putExtra("ring_uuid", trimmedUuid);
            }
            // On O and later, startForegroundService is used only when the service does not report
            // itself already in the foreground, because that call obliges the service to call
            // startForeground promptly. Otherwise startService just delivers another CALL_START
            // intent to the running service. Below O, plain startService is used in every case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !CallForegroundService.isCallForegroundRunning()) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
            Log.i(TAG, "startCallForeground: dispatched ok alreadyFg=" + CallForegroundService.isCallForegroundRunning() + " nid=" + notificationId);
            promise.resolve(null);
        } catch (Exception e) {
            Log.e(TAG, "startCallForeground: failed", e);
            // Any exception, such as a refused service start, rejects with E_CALL_FG_START and
            // carries the exception message.
            promise.reject("E_CALL_FG_START", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void stopCallForeground(int notificationId, Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Intent intent = new Intent(context, CallForegroundService.class);
            intent.setAction(CallForegroundService.ACTION_STOP);
            // The stop goes through plain startService, not startForegroundService, so the stop
            // intent carries no foreground-start obligation.
            context.startService(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("E_CALL_FG_STOP", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void startKeepAliveForeground(String title, String text, Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Log.i(TAG, "startKeepAliveForeground: bridge sdk=" + Build.VERSION.SDK_INT
                    + " mfr=" + Build.MANUFACTURER + "/" + Build.MODEL
                    + " title=" + (title != null ? title : ""));
            Intent intent = new Intent(context, KeepAliveForegroundService.class);
            intent.setAction(KeepAliveForegroundService.ACTION_START);
            intent.putExtra(KeepAliveForegroundService.EXTRA_TITLE, title != null ? title : "");
            intent.putExtra(KeepAliveForegroundService.EXTRA_TEXT, text != null ? text : "");
            // Unlike startCallForeground, this uses startForegroundService on O and later without
            // first checking whether the KeepAlive service is already running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("E_KEEPALIVE_START", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void stopKeepAliveForeground(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Intent intent = new Intent(context, KeepAliveForegroundService.class);
            intent.setAction(KeepAliveForegroundService.ACTION_STOP);
            context.startService(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("E_KEEPALIVE_STOP", e.getMessage(), e);
        }
    }

    /**
     * 一次性完成通话→KeepAlive 切换：先处理 KeepAlive 服务，再停止通话前台服务。
     */
    @ReactMethod
    public void transitionCallToKeepAlive(
            String title,
            String text,
            boolean hideNotification,
            boolean holdWakeLock,
            Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Log.i(TAG, "transitionCallToKeepAlive: bridge hideNotification=" + hideNotification
                    + " holdWakeLock=" + holdWakeLock
                    + " sdk=" + Build.VERSION.SDK_INT
                    + " mfr=" + Build.MANUFACTURER + "/" + Build.MODEL);
            // 1) holdWakeLock=true 时启动 KeepAlive 前台服务；
            //    否则不启动，仅让已运行的实例进入挂机状态。
            if (holdWakeLock) {
                // When the wake lock is to be held, a START intent is sent with hold_wake_lock
                // fixed to true. Default title and text fill in for nulls, and these are the same
                // defaults that showKeepAliveNotification uses.
                Intent keepAliveIntent = new Intent(context, KeepAliveForegroundService.class);
                keepAliveIntent.setAction(KeepAliveForegroundService.ACTION_START);
                keepAliveIntent.putExtra(KeepAliveForegroundService.EXTRA_TITLE,
                        title != null ? title : "YunPhone运行中");
                keepAliveIntent.putExtra(KeepAliveForegroundService.EXTRA_TEXT,
                        text != null ? text : "为保证及时接收呼入提醒，请保持后台运行");
                keepAliveIntent.putExtra(KeepAliveForegroundService.EXTRA_HIDE_NOTIFICATION,
                        hideNotification);
                keepAliveIntent.putExtra(KeepAliveForegroundService.EXTRA_HOLD_WAKE_LOCK, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, keepAliveIntent);
                } else {
                    context.startService(keepAliveIntent);
                }
            } else {
                // With no running instance, nothing is sent to the KeepAlive service at all, yet
                // the call service is still told to stop below.
                KeepAliveForegroundService running = KeepAliveForegroundService.getRunningInstance();
                if (running != null) {
                    running.applyForegroundHangupState();
                }
                Log.i(TAG, "transitionCallToKeepAlive: foreground hangup — skip KeepAlive FGS start running="
                        + (running != null));
            }

            // 2) 请求停止通话前台服务。
            Intent stopCallIntent = new Intent(context, CallForegroundService.class);
            // The stop is sent in both branches. If the KeepAlive step throws, this line is not
            // reached, so the call service is not asked to stop and the promise rejects with
            // E_TRANSITION.
            stopCallIntent.setAction(CallForegroundService.ACTION_STOP);
            context.startService(stopCallIntent);
            Log.i(TAG, "transitionCallToKeepAlive: dispatched ok");
            promise.resolve(null);
        } catch (Exception e) {
            Log.e(TAG, "transitionCallToKeepAlive: failed", e);
            promise.reject("E_TRANSITION", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void stopAllForeground(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            // The call service is stopped first, then KeepAlive. If the first startService throws,
            // the KeepAlive stop is skipped and the promise rejects with E_FG_STOP_ALL.
            Intent call = new Intent(context, CallForegroundService.class);
            call.setAction(CallForegroundService.ACTION_STOP);
            context.startService(call);
            Intent keep = new Intent(context, KeepAliveForegroundService.class);
            keep.setAction(KeepAliveForegroundService.ACTION_STOP);
            context.startService(keep);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("E_FG_STOP_ALL", e.getMessage(), e);
        }
    }

    /**
     * KeepAlive 服务已运行则直接 promote 为前台，否则启动 KeepAlive 前台服务。
     */
    @ReactMethod
    public void showKeepAliveNotification(String title, String text, boolean hideNotification, Promise promise) {
        // A live instance is promoted by a direct call, so no START intent is sent. The service is
        // started only when no instance exists.
        KeepAliveForegroundService running = KeepAliveForegroundService.getRunningInstance();
        if (running != null) {
            Log.i(TAG, "showKeepAliveNotification: service alive → promote hideNotification=" + hideNotification);
            running.promoteToForeground(title != null ? title : "YunPhone运行中",
                    text != null ? text : "为保证及时接收呼入提醒，请保持后台运行", hideNotification);
            promise.resolve(null);
            return;
        }
        Log.i(TAG, "showKeepAliveNotification: no instance → startForegroundService hideNotification=" + hideNotification);
        try {
            Context context = getReactApplicationContext();
            Intent intent = new Intent(context, KeepAliveForegroundService.class);
            intent.setAction(KeepAliveForegroundService.ACTION_START);
            intent.putExtra(KeepAliveForegroundService.EXTRA_TITLE,
                    title != null ? title : "YunPhone运行中");
            intent.putExtra(KeepAliveForegroundService.EXTRA_TEXT,
                    text != null ? text : "为保证及时接收呼入提醒，请保持后台运行");
            // Unlike transitionCallToKeepAlive, this START intent sets no hold_wake_lock extra.
            intent.putExtra(KeepAliveForegroundService.EXTRA_HIDE_NOTIFICATION, hideNotification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
            promise.resolve(null);
        } catch (Exception e) {
            Log.e(TAG, "showKeepAliveNotification: startForegroundService failed", e);
            promise.reject("E_KEEPALIVE_SHOW", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void hideKeepAliveNotification(Promise promise) {
        // The promise resolves whether or not an instance was running, so JS cannot tell a
        // demotion from a no-op.
        KeepAliveForegroundService running = KeepAliveForegroundService.getRunningInstance();
        if (running != null) {
            Log.i(TAG, "hideKeepAliveNotification: demoteFromForeground");
            running.demoteFromForeground();
        } else {
            Log.i(TAG, "hideKeepAliveNotification: no running instance, noop");
        }
        promise.resolve(null);
    }

    /**
     * 在 IncomingRingJsWake 中标记该 callId 的来电已结束。
     */
    @ReactMethod
    public void markIncomingCallEnded(String callId, Promise promise) {
        try {
            // callId is handed through unchanged, and any exception from IncomingRingJsWake
            // becomes E_MARK_CALL_ENDED.
            IncomingRingJsWake.markCallEnded(callId);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("E_MARK_CALL_ENDED", e.getMessage(), e);
        }
    }

    /**
     * 开关 JS 线程冻结探针。
     */
    @ReactMethod
    public void setJsFreezeProbeEnabled(boolean enabled, Promise promise) {
        try {
            // Enabling passes the application context to the probe, while disabling needs none.
            if (enabled) {
                JsFreezeProbe.start(getReactApplicationContext());
            } else {
                JsFreezeProbe.stop();
            }
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("E_JS_FREEZE_PROBE", e.getMessage(), e);
        }
    }

    /**
     * 释放 KeepAlive 服务持有的 CPU wake lock（如有）。
     */
    @ReactMethod
    public void releaseKeepAliveCpuWakeLock(Promise promise) {
        // Passes the reason js_foreground to the service. With no running instance nothing
        // happens, and the promise still resolves.
        KeepAliveForegroundService running = KeepAliveForegroundService.getRunningInstance();
        if (running != null) {
            running.releaseCpuWakeLockIfHeld("js_foreground");
        }
        promise.resolve(null);
    }

    /**
     * 配置 KeepAlive wake lock；bgTimeoutMs 非正数时按 0 处理。
     */
    @ReactMethod
    public void configureKeepAliveWakeLock(boolean enabled, double bgTimeoutMs, Promise promise) {
        // JS numbers arrive as double. Zero, negatives and NaN (NaN > 0 is false) become 0, and
        // fractions are truncated, e.g. 1500.9 becomes 1500. Values above Long.MAX_VALUE saturate
        // to Long.MAX_VALUE through the cast.
        long timeoutMs = bgTimeoutMs > 0 ? (long) bgTimeoutMs : 0L;
        try {
            Log.i(TAG, "configureKeepAliveWakeLock: enabled=" + enabled + " bgTimeoutMs=" + timeoutMs);
            // The config goes through a static setter, so a running KeepAlive instance is not
            // needed to call it.
            KeepAliveForegroundService.setWakeLockConfig(enabled, timeoutMs);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("E_CFG_KA_WAKELOCK", e.getMessage(), e);
        }
    }

}
