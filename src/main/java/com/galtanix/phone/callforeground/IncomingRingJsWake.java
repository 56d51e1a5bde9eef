/*
 * Starts and stops, from JS ring and hangup events, a call foreground service (CALL_START /
 * CALL_STOP intents) that keeps the CPU awake while a backgrounded app is ringing. Three pieces of
 * static state are shared. sWakeUuid holds the key of the ring started or claimed.
 * sStopAfterStartUuid holds a hangup that arrived while the service could not yet be stopped.
 * sEndedUuidAtMs records when keys ended. onRing starts the service; onHangup stops it or defers
 * the stop. onCallFgRingStarted replays deferred or late stops once the service reports its start,
 * and onCallFgStopped clears the state. Keys are trimmed and uppercased so uuids differing only in
 * case match.
 */
package com.galtanix.phone.callforeground;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.galtanix.phone.push.PushServiceModule;
import com.galtanix.phone.push.TpushMonitorDebugLog;
import com.galtanix.phone.rnwebrtc.MainActivity;
import com.galtanix.phone.voippush.VendorVoipMonitorDebugLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * JS 层响铃/挂断时拉起或停止来电前台服务（含 PARTIAL_WAKE_LOCK），并记录近期已挂断的话单。
 */
public final class IncomingRingJsWake {

    private static final String TAG = "YunPhone.RingJsWake";
    private static final String DEFAULT_TITLE = "YunPhone来电";
    /**
     * Notification id put on every CALL_STOP intent built by dispatchStop.
     */
    private static final int NID_INCOMING_RING = 422;

    /** 已挂断话单的记忆时长 */
    private static final long ENDED_TTL_MS = 10 * 60_000L;
    /**
     * Size cap for the ended map: once it holds more than 32 keys, the first-inserted entry is
     * dropped even if it has not expired.
     */
    private static final int ENDED_MAX = 32;

    /**
     * These fields are volatile because they are read and written from different threads without
     * the class lock. Callers copy them into locals before comparing, so the value cannot change
     * between the check and the use.
     */
    private static volatile String sWakeUuid;
    private static volatile String sStopAfterStartUuid;
    /**
     * Insertion-ordered, and re-marking a key does not move it. All access goes through
     * synchronized methods holding the class lock.
     */
    private static final Map<String, Long> sEndedUuidAtMs = new LinkedHashMap<String, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > ENDED_MAX;
        }
    };

    private IncomingRingJsWake() {}

    /**
     * 标记话单已挂断并清除冷启动 pending。
     */
    public static void markCallEnded(@Nullable String ringUuid) {
        // A null or blank uuid is ignored completely, including the cold-start pending flag.
        String key = uuidKey(ringUuid);
        if (key.isEmpty()) {
            return;
        }
        markEnded(key);
        MainActivity.clearIncomingCallColdStartPending();
    }

    /** 话单是否在 ENDED_TTL_MS 内被标记为已挂断。 */
    public static synchronized boolean isCallEndedRecently(@Nullable String ringUuid) {
        // Expired entries are pruned first. The remaining comparison keeps the boundary inclusive:
        // an entry marked at t still counts at t + 600000 ms and is gone 1 ms later.
        pruneEndedLocked();
        String key = uuidKey(ringUuid);
        if (key.isEmpty()) {
            return false;
        }
        Long at = sEndedUuidAtMs.get(key);
        return at != null && System.currentTimeMillis() - at <= ENDED_TTL_MS;
    }

    /**
     * @param callerDisplayName 通知正文，为空时用「来电」
     * @param ringUuid 话单 uuid
     */
    public static void onRing(@Nullable Context context, @Nullable String callerDisplayName, @Nullable String ringUuid) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // The trimmed original goes into intents and logs; the uppercase key is used only for
        // comparisons.
        String original = uuidOriginal(ringUuid);
        String key = uuidKey(original);
        // The guards run in order: ended call, UI in foreground, React context not ready, service
        // already running, same ring already starting. Only a ring that passes all of them sends a
        // START.
        if (isCallEndedRecently(key)) {
            VendorVoipMonitorDebugLog.emit(app, "呼入监听", "debug",
                    "呼入·JS唤醒·跳过·话单已挂断·话单="
                            + TpushMonitorDebugLog.maskChannelUuidForPayload(original), null);
            return;
        }
        if (isAppUiForeground(app)) {
            Log.d(TAG, "onRing skip: UI foreground");
            return;
        }
        if (!isCatalystReady()) {
            VendorVoipMonitorDebugLog.emit(app, "呼入监听", "debug",
                    "呼入·JS唤醒·跳过·RN未就绪交冷启拉起·话单="
                            + TpushMonitorDebugLog.maskChannelUuidForPayload(original), null);
            return;
        }
        // When the service is already up, no new START is sent. The code only re-asserts the CPU
        // wake lock and records the key, so a later hangup can match it.
        if (CallForegroundService.isCallForegroundRunning()) {
            CallForegroundService.ensureCpuWakeLockHeld("ring_already_fg");
            if (!key.isEmpty()) {
                sWakeUuid = key;
            }
            VendorVoipMonitorDebugLog.emit(app, "呼入监听", "debug",
                    "呼入·JS唤醒·已有通话FGS仅补锁·话单="
                            + TpushMonitorDebugLog.maskChannelUuidForPayload(original), null);
            PushServiceModule.tryBringAppForJsFreezeRecovery(app, original);
            return;
        }
        // A repeated ring for the call whose START is already in flight would send a duplicate
        // START, so it only re-asserts the wake lock.
        if (!key.isEmpty() && key.equals(sWakeUuid)) {
            CallForegroundService.ensureCpuWakeLockHeld("ring_wake_in_flight");
            VendorVoipMonitorDebugLog.emit(app, "呼入监听", "debug",
                    "呼入·JS唤醒·同话单423已在途·跳过重复START·话单="
                            + TpushMonitorDebugLog.maskChannelUuidForPayload(original), null);
            PushServiceModule.tryBringAppForJsFreezeRecovery(app, original);
            return;
        }
        // A null or whitespace-only caller name falls back to "来电".
        String text = (callerDisplayName == null || callerDisplayName.trim().isEmpty())
                ? "来电"
                : callerDisplayName.trim();
        try {
            // The key is recorded before starting, so a hangup that arrives before the service
            // reports its start can be deferred against it.
            if (!key.isEmpty()) {
                sWakeUuid = key;
            }
            // A deferred stop belonging to another call is dropped so it cannot stop this new
            // ring. A deferred stop for the same key is kept.
            String pending = sStopAfterStartUuid;
            if (pending != null && !pending.equals(key)) {
                sStopAfterStartUuid = null;
            }
            Intent svc = new Intent(app, CallForegroundService.class);
            svc.setAction(CallForegroundService.ACTION_START);
            svc.putExtra("notification_id", 423);
            svc.putExtra("title", DEFAULT_TITLE);
            svc.putExtra("text", text);
            svc.putExtra("include_microphone_fg", false);
            svc.putExtra("ring_uuid", original);
            svc.putExtra("suppress_full_screen_intent", true);
            svc.putExtra("js_wake_only", true);
            // From API 26, starting a service from the background needs startForegroundService;
            // older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(app, svc);
            } else {
                app.startService(svc);
            }
            VendorVoipMonitorDebugLog.emit(app, "呼入监听", "info",
                    "呼入·JS唤醒·423+PARTIAL_WAKE_LOCK·话单="
                            + TpushMonitorDebugLog.maskChannelUuidForPayload(original), null);
            PushServiceModule.tryBringAppForJsFreezeRecovery(app, original);
        } catch (Throwable e) {
            Log.w(TAG, "onRing start 422 failed", e);
            // Clearing the key after a failed start lets the next onRing for the same call try
            // again instead of being treated as in flight.
            sWakeUuid = null;
        }
    }

    public static void onHangup(@Nullable Context context, @Nullable String ringUuid) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        String original = uuidOriginal(ringUuid);
        String key = uuidKey(original);
        // The end is recorded first, so a later onRing or service START for this call is
        // recognised as already ended.
        markEnded(key);
        MainActivity.clearIncomingCallColdStartPending();
        String currentKey = currentIncomingRingKey();
        // When the service says the ring can be stopped now, it stops only a matching or
        // unidentified ring. If the hangup had no uuid, the current key is used in the intent.
        if (CallForegroundService.isIncomingRingStoppableByJsHangup()) {
            if (shouldStopCurrentRing(key, currentKey)) {
                dispatchStop(app, original.isEmpty() ? currentKey : original);
            } else {
                VendorVoipMonitorDebugLog.emit(app, "呼入监听", "debug",
                        "呼入·JS唤醒·hangup跳过·非当前话单·挂断="
                                + TpushMonitorDebugLog.maskChannelUuidForPayload(original)
                                + "·当前=" + TpushMonitorDebugLog.maskChannelUuidForPayload(currentKey), null);
            }
            return;
        }
        // Otherwise the stop is deferred for the in-flight key when the hangup is unidentified or
        // matches it. If there is no in-flight key, nothing is deferred, and only the ended mark
        // suppresses later rings.
        String wake = sWakeUuid;
        if (wake != null && (key.isEmpty() || wake.equals(key))) {
            sStopAfterStartUuid = wake;
            VendorVoipMonitorDebugLog.emit(app, "呼入监听", "debug",
                    "呼入·JS唤醒·hangup挂起补停·话单="
                            + TpushMonitorDebugLog.maskChannelUuidForPayload(wake), null);
        }
    }

    /** 前台服务响铃 START 回调：对已挂断或挂起补停的话单补发停止。 */
    public static void onCallFgRingStarted(@Nullable Context context, @Nullable String ringUuid, boolean fullScreenIntent) {
        // Starts that carry a full-screen intent are left alone here.
        if (fullScreenIntent) {
            return;
        }
        String original = uuidOriginal(ringUuid);
        String key = uuidKey(original);
        Context app = context != null ? context.getApplicationContext() : null;
        // For a START without a uuid, a pending stop is honoured first. Failing that, the
        // in-flight key is stopped if it ended recently. Either way the method returns here.
        if (key.isEmpty()) {
            String pending = sStopAfterStartUuid;
            if (pending != null) {
                sStopAfterStartUuid = null;
                if (app != null && CallForegroundService.isIncomingRingStoppableByJsHangup()) {
                    VendorVoipMonitorDebugLog.emit(app, "呼入监听", "warn",
                            "呼入·JS唤醒·无uuid START·挂起补停", null);
                    dispatchStop(app, pending);
                }
                return;
            }
            String wake = sWakeUuid;
            if (wake != null && isCallEndedRecently(wake)
                    && app != null && CallForegroundService.isIncomingRingStoppableByJsHangup()) {
                VendorVoipMonitorDebugLog.emit(app, "呼入监听", "warn",
                        "呼入·JS唤醒·无uuid START·当前话单已挂断·补停", null);
                dispatchStop(app, wake);
            }
            return;
        }
        // A START for a call that already ended is stopped at once. Unlike the other branches,
        // this one does not consult isIncomingRingStoppableByJsHangup.
        if (isCallEndedRecently(key)) {
            if (app != null) {
                VendorVoipMonitorDebugLog.emit(app, "呼入监听", "warn",
                        "呼入·JS唤醒·START时话单已挂断·补停422·话单="
                                + TpushMonitorDebugLog.maskChannelUuidForPayload(original), null);
                dispatchStop(app, original);
            }
            return;
        }
        // The service's uuid becomes the current ring, replacing whatever onRing recorded.
        sWakeUuid = key;
        if (app != null) {
            VendorVoipMonitorDebugLog.emit(app, "呼入监听", "debug",
                    "呼入·JS唤醒·422START认领话单="
                            + TpushMonitorDebugLog.maskChannelUuidForPayload(original), null);
        }
        String pending = sStopAfterStartUuid;
        if (pending == null) {
            return;
        }
        // A pending stop for a different call stays pending.
        if (!key.equals(pending)) {
            return;
        }
        sStopAfterStartUuid = null;
        if (app != null && CallForegroundService.isIncomingRingStoppableByJsHangup()) {
            dispatchStop(app, original);
        }
    }

    /**
     * sWakeUuid is cleared when the stopped ring is unidentified, matches it, or it is already
     * null. The pending stop is cleared only for an unidentified or matching ring.
     */
    public static void onCallFgStopped(@Nullable String ringUuid) {
        String key = uuidKey(ringUuid);
        String wake = sWakeUuid;
        if (key.isEmpty() || wake == null || key.equals(wake)) {
            sWakeUuid = null;
        }
        String pending = sStopAfterStartUuid;
        if (pending != null && (key.isEmpty() || key.equals(pending))) {
            sStopAfterStartUuid = null;
        }
    }

    @Nullable
    private static String currentIncomingRingKey() {
        // The in-flight key wins; otherwise the service's active ring uuid is normalised to a key,
        // which can be "".
        String wake = sWakeUuid;
        if (wake != null && !wake.isEmpty()) {
            return wake;
        }
        return uuidKey(CallForegroundService.getActiveIncomingRingUuid());
    }

    /**
     * An empty hangup key always stops. Examples: ("", "ABC") gives true, ("ABC", "") gives true,
     * ("ABC", "ABC") gives true, ("ABC", "DEF") gives false.
     */
    static boolean shouldStopCurrentRing(@Nullable String hangupKey, @Nullable String currentKey) {
        String hangup = hangupKey != null ? hangupKey : "";
        String current = currentKey != null ? currentKey : "";
        if (hangup.isEmpty()) {
            return true;
        }
        return current.isEmpty() || hangup.equals(current);
    }

    /**
     * The stop uses plain startService, not a foreground start. Both static keys are cleared only
     * when that call returns without throwing.
     */
    private static void dispatchStop(@NonNull Context app, @Nullable String ringUuid) {
        try {
            Intent svc = new Intent(app, CallForegroundService.class);
            svc.setAction(CallForegroundService.ACTION_STOP);
            svc.putExtra("notification_id", NID_INCOMING_RING);
            svc.putExtra("ring_uuid", ringUuid != null ? ringUuid : "");
            app.startService(svc);
            sWakeUuid = null;
            sStopAfterStartUuid = null;
            VendorVoipMonitorDebugLog.emit(app, "呼入监听", "debug",
                    "呼入·JS唤醒·hangup停422·话单="
                            + TpushMonitorDebugLog.maskChannelUuidForPayload(ringUuid), null);
        } catch (Throwable e) {
            Log.w(TAG, "onHangup stop 422 failed", e);
        }
    }

    private static synchronized void markEnded(@Nullable String key) {
        // Null or empty keys are never stored, so lookups for "" always miss.
        if (key == null || key.isEmpty()) {
            return;
        }
        pruneEndedLocked();
        sEndedUuidAtMs.put(key, System.currentTimeMillis());
    }

    /**
     * Linear scan over at most 32 entries. Callers already hold the class lock because every
     * caller is synchronized.
     */
    private static synchronized void pruneEndedLocked() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = sEndedUuidAtMs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            if (now - e.getValue() > ENDED_TTL_MS) {
                it.remove();
            }
        }
    }

    @NonNull
    static String uuidOriginal(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim();
    }

    @NonNull
    static String uuidKey(@Nullable String raw) {
        String original = uuidOriginal(raw);
        return original.isEmpty() ? "" : original.toUpperCase(Locale.ROOT);
    }

    /**
     * Any failure while checking the React context counts as not ready.
     */
    private static boolean isCatalystReady() {
        try {
            ReactApplicationContext rc = PushServiceModule.getSharedReactContext();
            return rc != null && rc.hasActiveCatalystInstance();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only this process's entry is checked, and only exact IMPORTANCE_FOREGROUND counts. A null
     * process list throws inside the loop, is caught, and yields false.
     */
    public static boolean isAppUiForeground(@NonNull Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return false;
            }
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p == null || p.pid != myPid) {
                    continue;
                }
                return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
