/*
 * Builds a repeating timer from chained one-shot wake-up alarms, each tagged with an event name
 * and a non-zero request code. scheduleFirst cancels any alarm under that code and arms the first
 * one. The interval, event name and request code travel as intent extras, so onReceive reads them
 * back, arms the next alarm and then emits a device event to React Native through
 * PushServiceModule. cancelAlarm ends the chain, and timers with different request codes run
 * independently.
 */
package com.galtanix.phone.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * 周期闹钟重排器。
 *
 * <p>每次触发后重新安排下一次，并通过
 * {@link PushServiceModule#tryEmitDeviceEvent} 将事件送达 RN。</p>
 */
public class NativePeriodicAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "YunPhone.NativePeriodicAlarm";

    /**
     * These extras carry the whole timer state, so no in-memory state is needed between firings.
     */
    public static final String EXTRA_INTERVAL_MS = "yunphone_native_interval_ms";
    public static final String EXTRA_EVENT_NAME = "yunphone_native_event_name";
    public static final String EXTRA_REQUEST_CODE = "yunphone_native_request_code";

    /**
     * Floor on the interval: a request for 3000 ms is armed at 10000 ms, while 60000 stays as is.
     */
    private static final long MIN_INTERVAL_MS = 10_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        Context app = context.getApplicationContext();
        long intervalMs = intent.getLongExtra(EXTRA_INTERVAL_MS, 0L);
        String eventName = intent.getStringExtra(EXTRA_EVENT_NAME);
        // 0 is the getIntExtra default, so a zero code means the extra was absent; such an intent,
        // or one with no interval or an empty event name, is dropped and the chain ends there.
        int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        if (intervalMs <= 0L || eventName == null || eventName.isEmpty() || requestCode == 0) {
            Log.w(TAG, "onReceive: invalid extras, skip");
            return;
        }
        // Rescheduling before emitting means the next alarm is already armed whatever happens
        // during event delivery.
        scheduleNextAlarm(app, Math.max(intervalMs, MIN_INTERVAL_MS), eventName, requestCode);
        WritableMap map = Arguments.createMap();
        // Wall-clock milliseconds are sent as a double because the React Native map has no long
        // type.
        map.putDouble("firedAt", System.currentTimeMillis());
        map.putInt("requestCode", requestCode);
        PushServiceModule.tryEmitDeviceEvent(eventName, map);
        // 巡检心跳触发时补写一条调试日志
        if ("yunphone_native_periodic_tpns".equals(eventName)) {
            try {
                TpushMonitorDebugLog.emit(app, "巡检", "debug",
                        "TPUSH：巡检心跳·已触发·请求码=" + requestCode);
            } catch (Exception ignored) {}
        }
    }

    /** 取消已有同 requestCode 闹钟后重新排一次。 */
    public static void scheduleFirst(
            Context context, long intervalMs, String eventName, int requestCode) {
        // Zero is rejected because onReceive treats it as missing; eventName is not checked here,
        // so a null or empty name arms one alarm that onReceive drops without rescheduling.
        if (requestCode == 0) {
            Log.w(TAG, "scheduleFirst: requestCode must be non-zero");
            return;
        }
        Context app = context.getApplicationContext();
        // Cancelling first replaces an existing timer under the same code instead of running two
        // chains.
        cancelAlarm(app, requestCode);
        scheduleNextAlarm(app, Math.max(intervalMs, MIN_INTERVAL_MS), eventName, requestCode);
    }

    public static void cancelAlarm(Context context, int requestCode) {
        if (requestCode == 0) return;
        Context app = context.getApplicationContext();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = lookupExistingPendingIntent(app, requestCode);
        if (pi != null) {
            am.cancel(pi);
            pi.cancel();
        }
    }

    private static void scheduleNextAlarm(
            Context app,
            long intervalMs,
            String eventName,
            int requestCode) {
        PendingIntent pi = buildOperationPendingIntent(app, requestCode, intervalMs, eventName);
        if (pi == null) return;
        long triggerAt = System.currentTimeMillis() + intervalMs;
        armRtcWakeAlarm(app, triggerAt, pi);
    }

    private static PendingIntent lookupExistingPendingIntent(Context app, int requestCode) {
        // The lookup intent has no extras; PendingIntent matching ignores extras and compares the
        // target component and request code, so this finds the one built by
        // buildOperationPendingIntent.
        Intent pickup = new Intent(app, NativePeriodicAlarmReceiver.class);
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(app, requestCode, pickup, flags);
    }

    /** 同一 requestCode 复用并更新同一个 PendingIntent。 */
    private static PendingIntent buildOperationPendingIntent(
            Context app, int requestCode, long intervalMs, String eventName) {
        Intent i = new Intent(app, NativePeriodicAlarmReceiver.class);
        i.putExtra(EXTRA_INTERVAL_MS, intervalMs);
        i.putExtra(EXTRA_EVENT_NAME, eventName);
        i.putExtra(EXTRA_REQUEST_CODE, requestCode);
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with this code, so
        // a new interval or event name replaces the old values.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(app, requestCode, i, flags);
    }

    /** 优先精确唤醒闹钟；无精确闹钟权限或抛 SecurityException 时降级为 setAndAllowWhileIdle。 */
    private static void armRtcWakeAlarm(Context app, long triggerAt, PendingIntent pi) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            // On API 31+ a denied exact-alarm permission leads to the inexact idle-allowed alarm,
            // which may fire late in Doze; below 31 no check is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
        } catch (SecurityException se) {
            // A permission change between the check and the call still falls back to the inexact
            // alarm, and a second failure is only logged, which leaves the chain unarmed.
            Log.w(TAG, "exact alarm SecurityException, fallback setAndAllowWhileIdle", se);
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } catch (Exception fallbackError) {
                Log.w(TAG, "setAndAllowWhileIdle failed", fallbackError);
            }
        }
    }
}
