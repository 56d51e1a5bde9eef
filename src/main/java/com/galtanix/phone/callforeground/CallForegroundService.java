/*
 * Foreground service for a call. CALL_START (from YunPhoneForegroundModule, IncomingRingJsWake and
 * the vendor ring keepalive) shows the call notification, holds a PARTIAL_WAKE_LOCK and, for an
 * incoming ring, records the ring uuid and reports it to IncomingRingJsWake. CALL_STOP releases
 * the lock, leaves the foreground and stops the service. A ring started without the microphone can
 * be stopped by a JS hang-up; promoteToAnsweredCallWithMicrophone turns it into the answered call,
 * which a later ring CALL_START leaves answered with the microphone.
 */
package com.galtanix.phone.callforeground;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galtanix.phone.push.PushServiceModule;
import com.galtanix.phone.rnwebrtc.MainActivity;
import com.galtanix.phone.rnwebrtc.R;

/**
 * 通话前台服务：通知 + PARTIAL_WAKE_LOCK，来电振铃时记录话单 uuid。
 */
public class CallForegroundService extends Service {

    private static final String TAG = "YunPhone.CallFgService";
    /**
     * Only this action starts or updates the foreground; onStartCommand treats any other action,
     * and a null intent, as a stop.
     */
    public static final String ACTION_START = "com.galtanix.phone.callfg.CALL_START";
    public static final String ACTION_STOP = "com.galtanix.phone.callfg.CALL_STOP";
    /** Notification id of the answered call when no running ring gives one. */
    private static final int DEFAULT_NOTIFICATION_ID = 422;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the same instance;
     * the static helpers reach the running service through it.
     */
    private static volatile CallForegroundService sInstance;
    /**
     * Becomes true only after startForeground succeeds and false in clearCallState, so a created
     * service whose foreground start failed does not count as running.
     */
    private static volatile boolean sForeground;
    /**
     * Trimmed uuid of the ring being shown; null once a microphone call takes over or the call
     * stops. VendorVoipRingKeepalive.stop compares against it so it stops only its own ring.
     */
    private static volatile String sActiveRingUuid;
    /** True while the foreground is an incoming ring without the microphone. */
    private static volatile boolean sRingWithoutMicrophone;
    /** True while the foreground is a call that holds the microphone. */
    private static volatile boolean sAnsweredWithMicrophone;

    /**
     * Created lazily and not reference counted, so repeated acquires hold one lock and a single
     * release frees it.
     */
    private PowerManager.WakeLock cpuWakeLock;
    /**
     * Kept across CALL_STARTs so a later start reuses the same notification; a ring start that
     * keeps the answered call does not overwrite it.
     */
    private int notificationId = DEFAULT_NOTIFICATION_ID;

    public static boolean isCallForegroundRunning() {
        // Needs both checks: the instance exists from onCreate onward, even before or without a
        // successful startForeground.
        return sInstance != null && sForeground;
    }

    public static String getActiveIncomingRingUuid() {
        return sActiveRingUuid;
    }

    public static boolean isIncomingRingStoppableByJsHangup() {
        // False once the call is promoted, because a microphone start clears
        // sRingWithoutMicrophone.
        return isCallForegroundRunning() && sRingWithoutMicrophone;
    }

    /** Re-acquires the CPU wake lock of the running service; no-op when none runs. */
    public static void ensureCpuWakeLockHeld(String reason) {
        // The volatile field is read once, so a concurrent onDestroy nulling it cannot cause a
        // null dereference between the check and the call.
        CallForegroundService svc = sInstance;
        if (svc != null) {
            svc.acquireCpuWakeLock(reason);
        }
    }

    /** The call was answered: the service runs on with the microphone and is no longer a ring. */
    public static void promoteToAnsweredCallWithMicrophone(Context context, String title, String text) {
        if (context == null) {
            return;
        }
        CallForegroundService svc = sInstance;
        Intent intent = new Intent(context, CallForegroundService.class);
        intent.setAction(ACTION_START);
        // Reusing the running id makes startForeground replace the current notification instead of
        // posting a second one. For example, a keepalive ring shown as 423 stays 423 when
        // promoted; with no service running it falls back to 422.
        intent.putExtra("notification_id", svc != null ? svc.notificationId : DEFAULT_NOTIFICATION_ID);
        intent.putExtra("title", title != null ? title : "");
        intent.putExtra("text", text != null ? text : "");
        // This extra makes onStartCommand add the microphone foreground type, clear the ring uuid
        // and mark the call answered.
        intent.putExtra("include_microphone_fg", true);
        try {
            // The service must call startForeground soon after this; onStartCommand does so for
            // ACTION_START.
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            Log.w(TAG, "promoteToAnsweredCallWithMicrophone failed", e);
        }
    }

    public static void requestStop(Context context) {
        if (context == null) {
            return;
        }
        try {
            // A plain start is enough because a stop never enters the foreground. If no service
            // runs, one is created only to run stopCall and end.
            context.startService(new Intent(context, CallForegroundService.class).setAction(ACTION_STOP));
        } catch (Exception e) {
            Log.w(TAG, "requestStop failed", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // The call channel must exist before buildNotification posts on CALL_CHANNEL_ID.
        PushServiceModule.initializeNotificationChannels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (!ACTION_START.equals(action)) {
            String ringUuid = intent != null ? intent.getStringExtra("ring_uuid") : null;
            // An empty or missing ring_uuid falls back to the active ring, so
            // IncomingRingJsWake.onCallFgStopped learns which ring ended; with neither it gets
            // null.
            stopCall(ringUuid != null && !ringUuid.isEmpty() ? ringUuid : sActiveRingUuid);
            return START_NOT_STICKY;
        }
        String ringUuid = intent.getStringExtra("ring_uuid");
        // A whitespace-only uuid counts as no ring.
        boolean ring = ringUuid != null && !ringUuid.trim().isEmpty();
        // A ring start while the answered call holds the microphone keeps that call as it is.
        boolean keepAnswered = ring && isCallForegroundRunning() && sAnsweredWithMicrophone;
        // Example: an answered call holds the microphone and a ring CALL_START arrives with uuid
        // "abc". Then ring turns false, the notification id stays, and microphone stays true, so
        // the foreground keeps its microphone type and "abc" is not recorded.
        if (keepAnswered) {
            ring = false;
        } else {
            notificationId = intent.getIntExtra("notification_id", notificationId);
        }
        boolean microphone = keepAnswered || intent.getBooleanExtra("include_microphone_fg", false);
        // Only a ring can show full screen; the vendor keepalive suppresses it because the
        // vendor's call UI is already shown.
        boolean fullScreen = ring && !intent.getBooleanExtra("suppress_full_screen_intent", false);
        Notification notification = buildNotification(
                intent.getStringExtra("title"), intent.getStringExtra("text"), fullScreen);
        try {
            // From R on, the phone-call type is always declared and the microphone type is added
            // only for an answered call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
                if (microphone) {
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }
                startForeground(notificationId, notification, type);
            } else {
                startForeground(notificationId, notification);
            }
            sForeground = true;
        } catch (Throwable t) {
            Log.e(TAG, "startForeground failed", t);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The reason is used only in the log line.
        acquireCpuWakeLock(ring ? "ring" : "call");
        sAnsweredWithMicrophone = microphone;
        // A start that is neither a ring nor a microphone call leaves the ring uuid and ring flag
        // as they were.
        if (microphone) {
            sRingWithoutMicrophone = false;
            sActiveRingUuid = null;
        } else if (ring) {
            sActiveRingUuid = ringUuid.trim();
            sRingWithoutMicrophone = true;
            // Called only after the foreground and wake lock are in place and the ring uuid is
            // stored, so getActiveIncomingRingUuid already returns it.
            IncomingRingJsWake.onCallFgRingStarted(this, sActiveRingUuid, fullScreen);
        }
        Log.i(TAG, "CALL_START nid=" + notificationId + " ring=" + ring + " mic=" + microphone);
        // The system does not recreate the service after the process is killed; the call must be
        // started again.
        return START_NOT_STICKY;
    }

    private Notification buildNotification(String title, String text, boolean fullScreen) {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The request code is the notification id, so different ids get separate PendingIntents.
        // FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent content = PendingIntent.getActivity(this, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PushServiceModule.CALL_CHANNEL_ID)
                .setContentTitle(title != null && !title.isEmpty() ? title : "YunPhone通话中")
                .setContentText(text != null ? text : "")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(content);
        if (fullScreen) {
            // The full-screen intent reuses the content intent, so both open MainActivity.
            builder.setFullScreenIntent(content, true);
        }
        return builder.build();
    }

    private void acquireCpuWakeLock(String reason) {
        if (cpuWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                // Without a PowerManager no lock is created, and the next call tries again.
                return;
            }
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YunPhone:CallFg");
            cpuWakeLock.setReferenceCounted(false);
        }
        // The isHeld check keeps repeated starts from logging or re-acquiring an already held
        // lock.
        if (!cpuWakeLock.isHeld()) {
            cpuWakeLock.acquire();
            Log.d(TAG, "wake lock acquired: " + reason);
        }
    }

    private void releaseCpuWakeLock() {
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
    }

    private static void clearCallState() {
        sForeground = false;
        sActiveRingUuid = null;
        sRingWithoutMicrophone = false;
        sAnsweredWithMicrophone = false;
    }

    /**
     * The lock and the static state are cleared before IncomingRingJsWake is told, so anything it
     * checks already sees no running foreground and no active ring.
     */
    private void stopCall(String ringUuid) {
        releaseCpuWakeLock();
        clearCallState();
        // STOP_FOREGROUND_REMOVE also removes the call notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        IncomingRingJsWake.onCallFgStopped(ringUuid);
        Log.i(TAG, "CALL_STOP ring=" + ringUuid);
    }

    @Override
    public void onDestroy() {
        // This releases the lock on every destroy, including after a failed startForeground or a
        // stop by the system that never reached stopCall.
        releaseCpuWakeLock();
        // The guard keeps a newer instance's state from being wiped by an older instance being
        // destroyed.
        if (sInstance == this) {
            sInstance = null;
            clearCallState();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }
}
