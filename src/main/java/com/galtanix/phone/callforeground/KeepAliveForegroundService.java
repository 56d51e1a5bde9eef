/*
 * Keeps the process in a foreground service with a minimum-priority ongoing notification, and can
 * hold a partial wake lock that releases itself after a configurable timeout. onStartCommand
 * drives it by action. START first shows a placeholder notification, then either swaps in the real
 * title and text and acquires the lock, or releases the lock and leaves the foreground. STOP, a
 * null intent and unknown actions stop the service. Other code reaches the live service through
 * sInstance, set in onCreate and cleared in onDestroy, to promote, demote or apply the hangup
 * state; each of these is posted to the main looper. setWakeLockConfig changes static settings
 * that acquire and the auto-release timer read, and applies them at once to a running instance.
 */
package com.galtanix.phone.callforeground;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.galtanix.phone.push.PushServiceModule;
import com.galtanix.phone.rnwebrtc.MainActivity;
import com.galtanix.phone.rnwebrtc.R;
import com.galtanix.phone.voippush.VendorVoipMonitorDebugLog;

/**
 * KeepAlive 前台服务：以常驻通知把进程保持在前台。
 *
 * <p>可选持有 PARTIAL_WAKE_LOCK，持有后在 {@code sWakeLockBgTimeoutMs} 超时后自动释放；
 * 也会在 {@code STOP} / {@code onDestroy} / 配置关闭时释放。
 * START 时可要求隐藏通知：先进前台，再 stopForeground 移除通知，WakeLock 仍保持。</p>
 */
public class KeepAliveForegroundService extends Service {

    /** 开启前台服务，按传入的标题/正文显示通知 */
    public static final String ACTION_START = "com.galtanix.phone.keepalive.START";
    /** 结束前台，释放通知和 WakeLock，并停止服务 */
    public static final String ACTION_STOP = "com.galtanix.phone.keepalive.STOP";

    /** START 时是否持有 WakeLock：true = 持有 / false = 释放并退出前台 */
    public static final String EXTRA_HOLD_WAKE_LOCK = "hold_wake_lock";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    /** START 时进前台后立即移除通知（WakeLock 仍持有） */
    public static final String EXTRA_HIDE_NOTIFICATION = "hide_notification";

    /** KeepAlive 前台服务的通知 ID */
    public static final int NOTIFICATION_ID = 0x1A5;
    /**
     * Created lazily on the first acquire and then reused. Because it is not reference-counted, a
     * single release undoes any number of acquires.
     */
    private PowerManager.WakeLock cpuWakeLock;
    /**
     * lastTitle and lastText keep the last non-empty text, so promoteToForeground with null or
     * empty arguments reuses the previous notification text.
     */
    private String lastTitle = "YunPhone运行中";
    private String lastText = "为保证及时接收呼入提醒，请保持后台运行";

    // ---- wake lock 超时自动释放 ----
    private final Handler wakeLockHandler = new Handler(Looper.getMainLooper());
    private final Runnable wakeLockAutoRelease = () -> releaseCpuWakeLockIfHeld("bg_timeout");

    private static volatile boolean sWakeLockEnabled = true;
    /**
     * Default is 5 min (300000 ms). A value of 0 turns auto-release off.
     */
    private static volatile long sWakeLockBgTimeoutMs = 5 * 60 * 1000L;

    public static void setWakeLockConfig(boolean enabled, long bgTimeoutMs) {
        sWakeLockEnabled = enabled;
        // Negative timeouts are clamped, so -1 becomes 0, which disables auto-release rather than
        // firing at once.
        sWakeLockBgTimeoutMs = bgTimeoutMs < 0 ? 0 : bgTimeoutMs;
        KeepAliveForegroundService svc = sInstance;
        if (svc == null) {
            return;
        }
        // Disabling releases a held lock immediately. Enabling never acquires; it only restarts
        // the timer if the lock is already held.
        if (!enabled) {
            svc.releaseCpuWakeLockIfHeld("config_disabled");
        } else if (svc.cpuWakeLock != null && svc.cpuWakeLock.isHeld()) {
            // 已持有 → 按新配置重置超时计时
            svc.armWakeLockAutoRelease();
        }
    }
    /** 当前运行中的 Service 实例，供 setWakeLockConfig / getRunningInstance 使用 */
    private static volatile KeepAliveForegroundService sInstance;

    public static KeepAliveForegroundService getRunningInstance() {
        return sInstance;
    }

    public void promoteToForeground(String title, String text) {
        promoteToForeground(title, text, false);
    }

    /** 更新通知内容并进前台、持有 WakeLock；hideNotification 时随后移除通知 */
    public void promoteToForeground(String title, String text, boolean hideNotification) {
        // Only non-empty arguments overwrite the remembered text.
        if (title != null && !title.isEmpty()) {
            lastTitle = title;
        }
        if (text != null && !text.isEmpty()) {
            lastText = text;
        }
        // The text is copied into finals before posting, so the posted notification uses the
        // values from this call.
        final String promotedTitle = lastTitle;
        final String promotedText = lastText;
        new Handler(Looper.getMainLooper()).post(() -> {
            Notification notification = buildNotification(promotedTitle, promotedText);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                Log.d("YunPhone.KeepAliveFg", "promoteToForeground: startForeground ok hide=" + hideNotification);
                PowerManager.WakeLock lock = cpuWakeLock;
                // Read before acquiring, so the hidden-notification log entry is written only when
                // the lock was not held before this call.
                boolean wasHeld = lock != null && lock.isHeld();
                // logAtInfo is false when hiding, so acquire writes only Log.d and the hide branch
                // below writes its own entry.
                acquireCpuWakeLock("promote", !hideNotification);
                if (hideNotification) {
                    // The notification is removed right after startForeground; stopForegroundSafe
                    // does not touch the wake lock.
                    stopForegroundSafe();
                    if (!wasHeld) {
                        VendorVoipMonitorDebugLog.emit(
                                this,
                                NODE,
                                "info",
                                "KeepAlive·开关关·已藏通知仍持PARTIAL_WAKE_LOCK",
                                null);
                    }
                }
            } catch (Throwable t) {
                Log.e("YunPhone.KeepAliveFg", "promoteToForeground: startForeground failed", t);
            }
        });
    }

    /** 退出前台，WakeLock 保持不变 */
    public void demoteFromForeground() {
        new Handler(Looper.getMainLooper()).post(() -> {
            stopForegroundSafe();
            Log.d("YunPhone.KeepAliveFg", "demoteFromForeground: wakeLock kept");
        });
    }

    /** 挂断后的前台状态：释放 WakeLock 并退出前台 */
    public void applyForegroundHangupState() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Reuses the reason "START_foreground", so this release is logged only at Log.d.
            releaseCpuWakeLockIfHeld("START_foreground");
            stopForegroundSafe();
            Log.d("YunPhone.KeepAliveFg", "applyForegroundHangupState: demoted, wakeLock released");
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Runs before any onStartCommand, so the notification channels are set up before the
        // placeholder notification is built.
        PushServiceModule.initializeNotificationChannels(this);
    }

    @Override
    public void onDestroy() {
        // 销毁时释放 wakeLock，并清空当前实例，防止 setWakeLockConfig/getRunningInstance 用到失效的 Service
        releaseCpuWakeLockIfHeld("onDestroy");
        // sInstance is only cleared if it still points at this object, so a newer instance that
        // already replaced it is left alone.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
        Log.i("YunPhone.KeepAliveFg", "onDestroy: sInstance cleared");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long ts0 = System.currentTimeMillis();
        String requestedAction = intent != null ? intent.getAction() : null;
        Log.i("YunPhone.KeepAliveFg", "onStartCommand: enter action=" + requestedAction
                + " sdk=" + Build.VERSION.SDK_INT
                + " mfr=" + Build.MANUFACTURER + "/" + Build.MODEL);

        // The placeholder goes up before any extras are read, to call startForeground as early as
        // possible. On failure the throwable is rethrown, so onStartCommand ends there.
        if (ACTION_START.equals(requestedAction)) {
            // 尽早用占位通知 startForeground，满足前台服务启动时限
            Notification placeholder = buildPlaceholderNotification();
            try {
                // On API 29+, every startForeground call in this class passes the same data-sync
                // service type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, placeholder,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(NOTIFICATION_ID, placeholder);
                }
                Log.i("YunPhone.KeepAliveFg", "startForeground early placeholder ok elapsedMs="
                        + (System.currentTimeMillis() - ts0));
            } catch (Throwable t) {
                Log.e("YunPhone.KeepAliveFg", "startForeground placeholder failed elapsedMs="
                        + (System.currentTimeMillis() - ts0)
                        + " mfr=" + Build.MANUFACTURER, t);
                throw t;
            }
        }

        // 系统重启服务时 intent 为 null：直接停止
        if (intent == null) {
            // A null intent occurs when the system restarts the service after START_STICKY.
            // Returning START_NOT_STICKY here means the system will not restart it again.
            Log.i("YunPhone.KeepAliveFg", "onStartCommand: null intent (STICKY restart) → stopSelf(startId)"
                    + " elapsedMs=" + (System.currentTimeMillis() - ts0));
            stopForegroundSafe();
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            Log.i("YunPhone.KeepAliveFg", "onStartCommand: STOP → stopForeground+stopSelf(startId)"
                    + " elapsedMs=" + (System.currentTimeMillis() - ts0));
            // Only STOP releases the lock explicitly. The null-intent and unknown-action branches
            // leave it to onDestroy.
            releaseCpuWakeLockIfHeld("STOP");
            stopForegroundSafe();
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        if (!ACTION_START.equals(action)) {
            Log.w("YunPhone.KeepAliveFg", "onStartCommand: unknown action=" + action
                    + " → stopForeground+stopSelf(startId) elapsedMs="
                    + (System.currentTimeMillis() - ts0));
            stopForegroundSafe();
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        String title = intent.getStringExtra(EXTRA_TITLE);
        String text = intent.getStringExtra(EXTRA_TEXT);
        // Missing or empty extras fall back to the same default text as the placeholder.
        if (title == null || title.isEmpty()) {
            title = "YunPhone运行中";
        }
        if (text == null || text.isEmpty()) {
            text = "为保证及时接收呼入提醒，请保持后台运行";
        }
        lastTitle = title;
        lastText = text;
        try {
            boolean hideNotification = intent.getBooleanExtra(EXTRA_HIDE_NOTIFICATION, false);
            // A missing extra means hold. Only an explicit false takes the release branch.
            boolean holdWakeLock = intent.getBooleanExtra(EXTRA_HOLD_WAKE_LOCK, true);
            // The lock is released immediately while the foreground exit is posted to the main
            // looper. The service still returns START_STICKY and stays started without a
            // notification.
            if (!holdWakeLock) {
                // 不持 CPU：立即释放 wake lock，退出前台延后到主线程执行
                releaseCpuWakeLockIfHeld("START_foreground");
                new Handler(Looper.getMainLooper()).post(() -> {
                    stopForegroundSafe();
                    Log.d("YunPhone.KeepAliveFg", "START holdWakeLock=false → delayed demote");
                });
                return START_STICKY;
            }
            Notification notification = buildNotification(title, text);
            // 用真实标题/正文替换占位通知，前台服务类型与占位分支一致
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            // If sWakeLockEnabled is false, this call releases the lock instead, but the real
            // notification still stays unless hiding was requested.
            acquireCpuWakeLock("START", !hideNotification);
            if (hideNotification) {
                // 隐藏通知模式：移除通知，WakeLock 仍持有
                stopForegroundSafe();
                VendorVoipMonitorDebugLog.emit(
                        this,
                        NODE,
                        "info",
                        "KeepAlive·开关关·已藏通知仍持PARTIAL_WAKE_LOCK",
                        null);
            }
        } catch (Throwable t) {
            // Any failure after the placeholder leaves the placeholder notification showing, and
            // the method still returns START_STICKY.
            Log.w("YunPhone.KeepAliveFg", "update notification failed, keep placeholder", t);
        }
        return START_STICKY;
    }

    /** 通知点击动作：打开 MainActivity（SINGLE_TOP | CLEAR_TOP） */
    private PendingIntent buildMainContentPendingIntent() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is NOTIFICATION_ID. FLAG_UPDATE_CURRENT replaces extras on an existing
        // PendingIntent, and FLAG_IMMUTABLE is required on API 31+.
        return PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 占位通知：使用默认标题/正文，供 START 时尽早 startForeground
     */
    private Notification buildPlaceholderNotification() {
        return new NotificationCompat.Builder(this, "YunPhone-keepalive-v3")
                .setContentTitle("YunPhone运行中")
                .setContentText("为保证及时接收呼入提醒，请保持后台运行")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(buildMainContentPendingIntent())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    /** 退出前台并移除通知，忽略异常 */
    private void stopForegroundSafe() {
        try {
            // Exceptions are swallowed so callers always go on to stopSelf or to their logging.
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
    }

    private Notification buildNotification(String title, String text) {
        return new NotificationCompat.Builder(this, "YunPhone-keepalive-v3")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(buildMainContentPendingIntent())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static final String NODE = "呼入监听";

    // ---------------- CPU WakeLock 持有 / 释放 -------------------

    /** 持有 CPU WakeLock，并以 info 级别记录原因 */
    public void acquireCpuWakeLock(String reason) {
        acquireCpuWakeLock(reason, true);
    }

    /**
     * 持有 PARTIAL_WAKE_LOCK（配置关闭时改为释放），新持有时启动超时自动释放。
     *
     * @param logAtInfo {@code true} 时通过 {@link com.galtanix.phone.voippush.VendorVoipMonitorDebugLog} 记录，否则只写 Log.d
     */
    public void acquireCpuWakeLock(String reason, boolean logAtInfo) {
        // When the config is disabled, acquiring turns into releasing, so every caller obeys
        // setWakeLockConfig.
        if (!sWakeLockEnabled) {
            releaseCpuWakeLockIfHeld("disabled");
            return;
        }
        try {
            if (cpuWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Without a PowerManager, nothing is created and later calls try again.
                if (pm == null) {
                    return;
                }
                cpuWakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "YunPhone:KeepAliveCpu");
                cpuWakeLock.setReferenceCounted(false);
            }
            // An already-held lock is neither re-acquired nor re-armed, so repeated acquires do
            // not extend the timeout. Example: acquired at t=0 with a 300000 ms timeout, an
            // acquire at t=200000 does nothing and the lock is released at t=300000.
            if (!cpuWakeLock.isHeld()) {
                cpuWakeLock.acquire();
                if (logAtInfo) {
                    VendorVoipMonitorDebugLog.emit(
                            this,
                            NODE,
                            "info",
                            "KeepAlive持PARTIAL_WAKE_LOCK·原因=" + reason,
                            null);
                } else {
                    Log.d("YunPhone.KeepAliveFg", "PARTIAL_WAKE_LOCK acquire reason=" + reason);
                }
                armWakeLockAutoRelease();
            }
        } catch (Throwable t) {
            Log.w("YunPhone.KeepAliveFg", "acquire wake lock failed", t);
        }
    }

    /** 重置自动释放定时：超过 sWakeLockBgTimeoutMs 后释放 wake lock；超时为 0 时不自动释放 */
    private void armWakeLockAutoRelease() {
        // The old timer is cancelled first so only the newest deadline remains. With timeout 0,
        // the lock is held until an explicit release.
        wakeLockHandler.removeCallbacks(wakeLockAutoRelease);
        long timeoutMs = sWakeLockBgTimeoutMs;
        if (timeoutMs > 0) {
            wakeLockHandler.postDelayed(wakeLockAutoRelease, timeoutMs);
            Log.d("YunPhone.KeepAliveFg", "wakeLock auto-release armed in " + timeoutMs + "ms");
        }
    }

    /** 释放 CPU WakeLock（若持有），并取消自动释放定时。
     *  原因为 js_foreground / bg_timeout 时写入调试日志，其余只写 Log.d */
    public void releaseCpuWakeLockIfHeld(String reason) {
        // The timer is cancelled even when the lock is not held, so no auto-release is left
        // pending.
        wakeLockHandler.removeCallbacks(wakeLockAutoRelease);
        try {
            if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
                cpuWakeLock.release();
                // Only these two reasons go to the debug log. Every other reason is written only
                // with Log.d.
                if ("js_foreground".equals(reason) || "bg_timeout".equals(reason)) {
                    VendorVoipMonitorDebugLog.emit(
                            this,
                            NODE,
                            "debug",
                            "KeepAlive释放PARTIAL_WAKE_LOCK·原因=" + reason,
                            null);
                } else {
                    Log.d("YunPhone.KeepAliveFg", "PARTIAL_WAKE_LOCK release reason=" + reason);
                }
            }
        } catch (Throwable t) {
            Log.w("YunPhone.KeepAliveFg", "release wake lock failed", t);
        }
    }
}
