/*
 * Drives two one-shot wake-up alarms for the main-process native WebSocket, a heartbeat and a
 * reconnect, each keyed by its own action string and request code so that arming or cancelling one
 * leaves the other alone. The static schedule and cancel methods build a broadcast PendingIntent
 * aimed back at this receiver, and onReceive dispatches a fired alarm by action to NativeWsModule.
 * Each schedule call first cancels any pending alarm of the same kind, so at most one of each is
 * outstanding and a repeated call just moves the trigger time. armAlarm picks an exact or inexact
 * AlarmManager API from the OS level and the exact-alarm permission.
 */
package com.galtanix.phone.nativews;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * 主进程 native WS 用的「心跳 + 重连」定时器接收器。
 *
 * <p>本类同时管理两路闹钟（{@link #ACTION_HEARTBEAT} / {@link #ACTION_RECONNECT}），
 * 触发后分别交给 {@link NativeWsModule} 处理。</p>
 */
public class NativeWsAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "YunPhone.NativeWsAlarm";

    /** 心跳 action，AlarmManager PendingIntent requestCode 必须唯一。 */
    public static final String ACTION_HEARTBEAT =
            "com.galtanix.phone.nativews.HEARTBEAT";
    public static final String ACTION_RECONNECT =
            "com.galtanix.phone.nativews.RECONNECT";

    /**
     * Each alarm's PendingIntent is identified by its action paired with its request code, so
     * schedule and cancel must pass the same pair or the FLAG_NO_CREATE lookup will not find the
     * armed alarm.
     */
    private static final int RC_HEARTBEAT = 20055;
    private static final int RC_RECONNECT = 20056;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the two known actions reach NativeWsModule; a null intent or any other action is
        // dropped.
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_HEARTBEAT.equals(action)) {
            NativeWsModule.onHeartbeatAlarm(context);
        } else if (ACTION_RECONNECT.equals(action)) {
            NativeWsModule.onReconnectAlarm(context);
        } else {
            Log.d(TAG, "onReceive ignore action=" + action);
        }
    }

    // ==================== 调度 API ====================

    /**
     * 安排一次心跳闹钟：{@code delayMs} 后触发（可在 Doze 期间触发）。
     */
    public static void scheduleHeartbeat(Context context, long delayMs) {
        // Passing true sends the heartbeat down the idle-allowed path, so it can fire during Doze
        // via setExactAndAllowWhileIdle or its inexact fallback.
        schedule(context, ACTION_HEARTBEAT, RC_HEARTBEAT, delayMs, true);
    }

    /**
     * 心跳专用：使用 {@link AlarmManager#setExact} 精确定时。
     * 若 Android 12+ 精确闹钟权限被拒绝则降级为 allowWhileIdle 路径。
     */
    public static void scheduleHeartbeatExact(Context context, long delayMs) {
        // Passing false selects plain setExact, which is not idle-exempt; on API 31+ without exact
        // permission armAlarm reroutes it to the idle-allowed branch.
        schedule(context, ACTION_HEARTBEAT, RC_HEARTBEAT, delayMs, false);
    }

    public static void scheduleReconnect(Context context, long delayMs) {
        // Reconnect always uses the idle-allowed path so a retry can still wake the device in
        // Doze.
        schedule(context, ACTION_RECONNECT, RC_RECONNECT, delayMs, true);
    }

    public static void cancelHeartbeat(Context context) {
        cancel(context, ACTION_HEARTBEAT, RC_HEARTBEAT);
    }

    public static void cancelReconnect(Context context) {
        cancel(context, ACTION_RECONNECT, RC_RECONNECT);
    }

    public static void cancelAll(Context context) {
        // Each cancel is independent and does nothing when that alarm is not armed, so calling
        // this when idle is harmless.
        cancelHeartbeat(context);
        cancelReconnect(context);
    }

    // ==================== 内部 ====================

    private static void schedule(
            Context context,
            String action,
            int requestCode,
            long delayMs,
            boolean allowWhileIdle) {
        // The application context keeps the PendingIntent and the system service lookup free of a
        // short-lived component's context.
        Context appContext = context.getApplicationContext();
        AlarmManager am =
                (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            Log.w(TAG, "schedule: AlarmManager null, skip");
            return;
        }
        // 先取消旧闹钟（同 requestCode 唯一）
        cancelInternal(am, buildPendingIntent(appContext, action, requestCode,
                PendingIntent.FLAG_NO_CREATE));

        // The old PendingIntent was just cancelled, so this normally creates a fresh one; null
        // means getBroadcast threw and was logged, and nothing gets armed.
        PendingIntent pi = buildPendingIntent(appContext, action, requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pi == null) return;
        // Wall-clock trigger time to match RTC_WAKEUP in armAlarm; e.g. delayMs 25000 at time T
        // fires at T+25000 ms, and a zero or negative delay gives a past time, which AlarmManager
        // fires at once.
        long triggerAt = System.currentTimeMillis() + delayMs;
        armAlarm(am, triggerAt, pi, allowWhileIdle);
        Log.d(TAG, "scheduled action=" + action + " delayMs=" + delayMs + " allowWhileIdle=" + allowWhileIdle);
    }

    private static void cancel(Context context, String action, int requestCode) {
        Context appContext = context.getApplicationContext();
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling an
        // alarm that was never armed is a no-op.
        PendingIntent pi = buildPendingIntent(appContext, action, requestCode,
                PendingIntent.FLAG_NO_CREATE);
        cancelInternal(am, pi);
    }

    private static void cancelInternal(AlarmManager am, PendingIntent pi) {
        if (pi == null) return;
        try {
            // Both steps are needed: am.cancel drops the pending alarm, and pi.cancel invalidates
            // the token so a later FLAG_NO_CREATE lookup returns null instead of a stale
            // PendingIntent.
            am.cancel(pi);
            pi.cancel();
        } catch (Exception e) {
            Log.w(TAG, "cancelInternal failed: " + e.getMessage());
        }
    }

    private static PendingIntent buildPendingIntent(
            Context appContext,
            String action,
            int requestCode,
            int extraFlags) {
        Intent i = new Intent(appContext, NativeWsAlarmReceiver.class);
        i.setAction(action);
        // Every PendingIntent here is made immutable; the intent carries only an action, so
        // nothing needs filling in when it fires.
        int flags = extraFlags | PendingIntent.FLAG_IMMUTABLE;
        try {
            return PendingIntent.getBroadcast(appContext, requestCode, i, flags);
        } catch (Exception e) {
            Log.w(TAG, "buildPendingIntent failed: " + e.getMessage());
            return null;
        }
    }

    /** 当前进程是否已拿到 Android 12+ 的精确闹钟权限（低版本恒为 true）。 */
    public static boolean isExactAlarmAvailable(Context context) {
        // Before API 31 there is no exact-alarm permission, so exact alarms count as available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) context.getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /**
     * 选择闹钟 API：{@code allowWhileIdle=false} 时用 {@code setExact}，否则用
     * {@code setExactAndAllowWhileIdle}。Android 12+ 若无 SCHEDULE_EXACT_ALARM 权限则
     * 降级为 {@code setAndAllowWhileIdle}，避免 SecurityException。
     */
    private static void armAlarm(AlarmManager am, long triggerAt, PendingIntent pi, boolean allowWhileIdle) {
        try {
            if (!allowWhileIdle) {
                // E.g. API 33 with the permission revoked: this re-enters armAlarm with
                // allowWhileIdle=true, which then reaches the setAndAllowWhileIdle branch below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && !am.canScheduleExactAlarms()) {
                    Log.w(TAG, "armAlarm(exact): canScheduleExactAlarms=false, fallback AllowWhileIdle");
                    armAlarm(am, triggerAt, pi, true);
                    return;
                }
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                return;
            }
            // Android 12 以下：无需 canScheduleExactAlarms 检查。
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                return;
            }
            if (am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } else {
                // 权限未授予：回落到模糊 API 可避免 SecurityException，但 Doze 期间可能被延迟。
                Log.w(TAG, "armAlarm: canScheduleExactAlarms=false! Falling back to setAndAllowWhileIdle "
                        + "\u2013 alarms may be delayed up to 5+ min in Doze. This causes periodic WS disconnection. "
                        + "Fix: grant SCHEDULE_EXACT_ALARM in Settings > Special App Access > Alarms & Reminders.");
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
        } catch (SecurityException se) {
            // The permission can change between the check and the call, so a SecurityException
            // still falls back: the idle path goes straight to inexact setAndAllowWhileIdle, while
            // the exact path re-enters armAlarm on the idle path, whose own catch handles a second
            // SecurityException; this inner try only catches what escapes that.
            Log.w(TAG, "setExact/AllowWhileIdle SecurityException, fallback", se);
            try {
                if (allowWhileIdle) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                } else {
                    armAlarm(am, triggerAt, pi, true);
                }
            } catch (Exception fallbackError) {
                Log.w(TAG, "alarm fallback also failed", fallbackError);
            }
        }
    }
}
