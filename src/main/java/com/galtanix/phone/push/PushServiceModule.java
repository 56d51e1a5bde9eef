/*
 * Bridges the Tencent push library and system notifications to React Native under the name
 * PushService, and offers static helpers that receivers and services call without a module
 * instance. Register configures vendor channels and registers the device. On success it records
 * privacy consent, schedules a periodic alarm and resolves the tokens. ShowScreen posts a
 * full-screen incoming-call notification on the channel that createCallChannel defines. The static
 * reactContext set by the constructor is the shared state: sendEvent needs it, tryEmitDeviceEvent
 * and describeIncomingHostSnapshot check it first, and the foreground helpers work from a passed
 * Context.
 */
package com.galtanix.phone.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.galtanix.phone.callforeground.CallForegroundService;
import com.galtanix.phone.callforeground.IncomingRingJsWake;
import com.galtanix.phone.rnwebrtc.MainActivity;
import com.galtanix.phone.voippush.VendorVoipPushCapability;
import com.galtanix.phone.voippush.VendorVoipPushRegistry;
import com.galtanix.phone.rnwebrtc.R;

public class PushServiceModule extends ReactContextBaseJavaModule {
    // TAG
    private static final String TAG = "TPush.PushServiceModule";


    // ReactContext
    private static ReactApplicationContext reactContext;

    /**
     * 15 × 60,000 = 900,000 ms between periodic alarms.
     */
    private static final long PERIODIC_TPNS_INTERVAL_MS = 15 * 60_000L;
    private static final int PERIODIC_TPNS_REQUEST_CODE = 0x7051;
    /**
     * Used for the keep-alive channel, which initializeNotificationChannels creates at minimum
     * importance without a badge.
     */
    private static final String KEEPALIVE_CHANNEL_ID = "YunPhone-keepalive-v3";
    public static final String CALL_CHANNEL_ID = "push_msg_call_channel";

    // Constructor
    public PushServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        PushServiceModule.reactContext = reactContext;
    }

    // 返回Service Name
    @Override
    public String getName() {
        return "PushService";
    }

    @ReactMethod
    public void Register(final Promise promise) {
        Log.d(TAG, "开始注册腾讯推送服务");
        XGPushConfig.setMiPushAppId(reactContext, "YOUR_MIPUSH_APP_ID");
        XGPushConfig.setMiPushAppKey(reactContext, "YOUR_MIPUSH_APP_KEY");

        XGPushConfig.enableOtherPush(reactContext, true);

        XGPushManager.registerPush(reactContext, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "注册成功, 设备token为: " + data);
                WritableMap eventData = Arguments.createMap();
                eventData.putString("token", data.toString());

                // The vendor token and type default to empty strings when the library returns
                // null, so JavaScript always receives all three keys. The type is uppercased.
                String otherPushToken = XGPushConfig.getOtherPushToken(reactContext);
                String otherToken = "";
                if(otherPushToken != null) {
                    otherToken = otherPushToken;
                }

                eventData.putString("otherToken", otherToken);

                String pushType = XGPushConfig.getOtherPushType(reactContext);
                String otherType = "";
                if(pushType != null) {
                    otherType = pushType.toUpperCase();
                }

                eventData.putString("otherType", otherType);
                Log.i(TAG, "注册成功, 设备: "+ otherType +", otherToken为: " + otherToken);
                // Register is the user's consent: vendor push may now warm up at cold start, and
                // the TPNS patrol heartbeat starts.
                PushPrivacyPrefs.setPrivacyAgreed(reactContext);
                // Called only after a successful registration, with the 900,000 ms interval, an
                // action string and the fixed request code.
                NativePeriodicAlarmReceiver.scheduleFirst(reactContext, PERIODIC_TPNS_INTERVAL_MS,
                        "yunphone_native_periodic_tpns", PERIODIC_TPNS_REQUEST_CODE);

                promise.resolve(eventData);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.e(TAG, "注册失败, 错误码: " + errCode + ", 错误信息: " + msg);
                // The numeric error code becomes the rejection code as a string, for example -1
                // becomes "-1".
                promise.reject(String.valueOf(errCode), msg);
            }
        });
    }

    @ReactMethod
    public void ShowScreen(String caller) {
        Log.i(TAG, "ShowScreen()");

        // Uptime in milliseconds is truncated to int, so calls made in different milliseconds get
        // different ids and do not replace each other's notification.
        int notificationId = (int) SystemClock.uptimeMillis();

        CharSequence name = "YunPhone通道一";


        String title = "YunPhone来电: " + caller;

        // Below API 26 this alarm tone is the notification's sound. From API 26 on, the channel's
        // own sound set in createCallChannel applies instead.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        Intent intent = new Intent(reactContext, MainActivity.class);
        // REORDER_TO_FRONT brings a running MainActivity forward instead of stacking a new one.
        // The extra carries the screen name InCall.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("SCREEN_NAME", "InCall");
        // Request code 0 with UPDATE_CURRENT makes every call share one PendingIntent whose extras
        // are replaced. A mutability flag is required on API 31 and up.
        PendingIntent pendingIntent = PendingIntent.getActivity(reactContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Priority matters only below API 26; from 26 on, the channel's importance decides how
        // prominently the call appears. The same PendingIntent serves both the tap and the
        // full-screen launch.
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(reactContext,
                CALL_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(name)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setFullScreenIntent(pendingIntent, true)
                .setSmallIcon(R.mipmap.ic_launcher);

        NotificationManager nManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Once a channel exists, later createNotificationChannel calls do not change its sound or
        // importance. Changing those needs a new CALL_CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created before notify because on API 26 and up, a notification posted to a channel
            // that does not exist is not shown.
            createCallChannel(nManager);
        }

        nManager.notify(notificationId, nBuilder.build());
    }

    @ReactMethod
    public void ClearMsg(){
        Log.i(TAG, "Clear Msg");
        // Clears notifications through the push library. ClearNotification, in contrast, cancels
        // every notification this app posted through NotificationManager, including the call
        // notification.
        XGPushManager.cancelAllNotifaction(reactContext);
    }

    @ReactMethod
    public void ClearNotification() {
        Log.i(TAG, "Clear Notification");
        NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public static void sendEvent(String eventName, @Nullable WritableMap params) {
        // Dereferences reactContext without a check, so it throws before any module exists.
        // tryEmitDeviceEvent checks first and catches.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void getRingMode(Promise promise) {
        AudioManager audioManager = (AudioManager)
                getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        /**
         * RINGER_MODE_SILENT 0 静音模式
         * RINGER_MODE_VIBRATE 1 震动模式
         * RINGER_MODE_NORMAL 2 声音+震动
         */
        int state = 1;
        // RINGER_MODE_SILENT (0) resolves 3, VIBRATE (1) resolves 2 and NORMAL (2) resolves 1. Any
        // other value keeps the default 1.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                state = 3;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                state = 2;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                state = 1;
                break;
        }
        promise.resolve(state);
    }

    /** The React context of the last constructed module, or null before the bridge is up. */
    public static ReactApplicationContext getSharedReactContext() {
        return reactContext;
    }

    /** Emits to JS when the React instance is active; otherwise the event is logged and dropped. */
    public static void tryEmitDeviceEvent(String eventName, @Nullable WritableMap params) {
        ReactApplicationContext rc = reactContext;
        if (rc == null || !rc.hasActiveCatalystInstance()) {
            Log.w(TAG, "tryEmitDeviceEvent: RN not ready, dropped " + eventName);
            return;
        }
        try {
            // Exceptions from the emit are logged rather than passed on, so receivers and services
            // calling this keep running.
            sendEvent(eventName, params);
        } catch (Exception e) {
            Log.w(TAG, "tryEmitDeviceEvent failed " + eventName, e);
        }
    }

    /** Push events are also stored by PushMessageHandler, so a dropped one is read back at start. */
    public static void tryEmitPushEvent(String eventName, @Nullable WritableMap params) {
        tryEmitDeviceEvent(eventName, params);
    }

    /** One-line state of the host for the incoming-call debug log. */
    public static String describeIncomingHostSnapshot(Context context) {
        ReactApplicationContext rc = reactContext;
        boolean rnReady = rc != null && rc.hasActiveCatalystInstance();
        // A null context counts as background.
        boolean uiForeground = context != null && IncomingRingJsWake.isAppUiForeground(context);
        return "RN=" + (rnReady ? "就绪" : "未就绪")
                + "·通话FGS=" + (CallForegroundService.isCallForegroundRunning() ? "运行" : "未运行")
                + "·界面=" + (uiForeground ? "前台" : "后台");
    }

    /** A ring arrived while JS may be frozen or absent: bring MainActivity up to recover it. */
    public static void tryBringAppForJsFreezeRecovery(Context context, String channelUuid) {
        bringAppToFront(context, "js_freeze_recovery", channelUuid);
    }

    /** A TPNS ring arrived: bring MainActivity up so JS can show the incoming call. */
    public static void tryBringAppForTpnsIncomingRing(Context context, String channelUuid) {
        bringAppToFront(context, "tpns_incoming_ring", channelUuid);
    }

    private static void bringAppToFront(Context context, String reason, String channelUuid) {
        // Nothing is started when the context is null or the app UI is already in the foreground.
        if (context == null || IncomingRingJsWake.isAppUiForeground(context)) {
            return;
        }
        try {
            Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
            // NEW_TASK is required because the application context, not an activity, starts
            // MainActivity. REORDER_TO_FRONT brings an existing instance forward. Launch failures
            // are only logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.getApplicationContext().startActivity(intent);
            Log.i(TAG, "bringAppToFront " + reason + " uuid=" + channelUuid);
        } catch (Exception e) {
            Log.w(TAG, "bringAppToFront failed " + reason, e);
        }
    }

    /** Privacy agreed on a vendor device: turn on the vendor channel and its call kit before JS. */
    public static void ensureVendorPushForColdStart(Context context) {
        if (context == null) {
            return;
        }
        // Sets the same library flag that Register sets, so vendor push is on before JavaScript
        // runs. A null adapter leaves only that flag set.
        Context app = context.getApplicationContext();
        XGPushConfig.enableOtherPush(app, true);
        VendorVoipPushCapability adapter = VendorVoipPushRegistry.getActiveAdapter(app);
        if (adapter != null) {
            adapter.init(app);
        }
    }

    /** Creates the keep-alive and incoming-call channels; creating an existing one changes nothing. */
    public static void initializeNotificationChannels(Context context) {
        // Channels exist only from API 26. Below that, and for a null context or a missing
        // service, nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) {
            return;
        }
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nManager == null) {
            return;
        }
        // IMPORTANCE_MIN keeps the keep-alive notification silent and collapsed, and no badge is
        // shown for it.
        NotificationChannel keepAlive = new NotificationChannel(
                KEEPALIVE_CHANNEL_ID, "YunPhone后台运行", NotificationManager.IMPORTANCE_MIN);
        keepAlive.setShowBadge(false);
        nManager.createNotificationChannel(keepAlive);
        createCallChannel(nManager);
    }

    /** The incoming-call channel that ShowScreen posts to; whichever caller runs first fixes it. */
    private static void createCallChannel(NotificationManager nManager) {
        CharSequence name = "YunPhone通道一";
        // High importance lets the call notification make sound and appear as a heads-up.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel channel = new NotificationChannel(CALL_CHANNEL_ID, name, importance);
        // USAGE_NOTIFICATION makes the alarm tone follow the notification volume rather than the
        // alarm volume. The channel name doubles as its description and matches ShowScreen's
        // content text.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), audioAttributes);
        channel.setDescription(name.toString());
        channel.enableLights(true);
        channel.enableVibration(true);
        nManager.createNotificationChannel(channel);
    }
}
