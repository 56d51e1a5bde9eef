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
import com.galtanix.phone.rnwebrtc.MainActivity;
import com.galtanix.phone.rnwebrtc.R;

/**
 * Bridge module "PushService": push registration, incoming-call notification, ringer mode lookup,
 * and emitting events to JS.
 */
public class PushServiceModule extends ReactContextBaseJavaModule {
    // TAG
    private static final String TAG = "TPush.PushServiceModule";


    // ReactContext
    private static ReactApplicationContext reactContext;

    // Constructor
    public PushServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Static so the static sendEvent can reach it. Stays null until a module has been
        // constructed.
        PushServiceModule.reactContext = reactContext;
    }

    // 返回Service Name
    @Override
    public String getName() {
        return "PushService";
    }

    /**
     * Resolves {token, otherToken, otherType}, with otherToken and otherType set to "" when there
     * is no vendor channel. Rejects with the error code as a string.
     */
    @ReactMethod
    public void Register(final Promise promise) {
        Log.d(TAG, "开始注册腾讯推送服务");
        XGPushConfig.setMiPushAppId(reactContext, "YOUR_MIPUSH_APP_ID");
        XGPushConfig.setMiPushAppKey(reactContext, "YOUR_MIPUSH_APP_KEY");

        // Enabled before registerPush so that the registration includes the vendor channels.
        XGPushConfig.enableOtherPush(reactContext, true);

        XGPushManager.registerPush(reactContext, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "注册成功, 设备token为: " + data);
                WritableMap eventData = Arguments.createMap();
                eventData.putString("token", data.toString());

                String huaweiToken = XGPushConfig.getOtherPushToken(reactContext);
                String huaweiPushToken = "";
                if(huaweiToken != null) {
                    huaweiPushToken = huaweiToken;
                }

                if(huaweiPushToken == null) {
                    huaweiPushToken = "";
                }

                eventData.putString("otherToken", huaweiPushToken);

                String pushType = XGPushConfig.getOtherPushType(reactContext);
                String useType = "";
                if(pushType != null) {
                    // Upper-cased so JS can compare against one letter case.
                    useType = pushType.toUpperCase();
                }

                eventData.putString("otherType", useType);
                Log.i(TAG, "注册成功, 设备: "+ useType +", otherToken为: " + huaweiPushToken);

                promise.resolve(eventData);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.e(TAG, "注册失败, 错误码: " + errCode + ", 错误信息: " + msg);
                promise.reject(String.valueOf(errCode), msg);
            }
        });
    }

    /**
     * Posts a call notification whose full-screen intent opens MainActivity on the "InCall"
     * screen.
     */
    @ReactMethod
    public void ShowScreen(String caller) {
        Log.i(TAG, "ShowScreen()");

        // Uptime in ms, so each call gets a new id and notifications stack instead of replacing
        // each other. The int cast wraps after 2^31 ms (about 24.8 days of uptime), which still
        // gives a usable id.
        int notificationId = (int) SystemClock.uptimeMillis();

        String CHANNEL_ID = "push_msg_call_channel";
        CharSequence name = "YunPhone通道一";


        String title = "YunPhone来电: " + caller;

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        Intent intent = new Intent(reactContext, MainActivity.class);
        // Brings an existing MainActivity to the front instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("SCREEN_NAME", "InCall");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call and
        // refreshes its extras. FLAG_IMMUTABLE is required when targeting API 31+.
        PendingIntent pendingIntent = PendingIntent.getActivity(reactContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(reactContext, CHANNEL_ID)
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
        // importance. Changing those needs a new CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(soundUri,audioAttributes);
            channel.setDescription(name.toString());
            channel.enableLights(true);
            channel.enableVibration(true);
            nManager.createNotificationChannel(channel);
        }

        nManager.notify(notificationId, nBuilder.build());
    }

    @ReactMethod
    public void ClearMsg(){
        Log.i(TAG, "Clear Msg");
        // Clears only notifications posted by the push SDK. ClearNotification below also removes
        // ShowScreen's call notifications.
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

    /**
     * Throws if no PushServiceModule has been constructed yet, because reactContext is still null.
     */
    public static void sendEvent(String eventName, @Nullable WritableMap params) {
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
        // Returns app-defined codes, not the AudioManager values: silent→3, vibrate→2, normal→1.
        // An unknown mode stays 1.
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
}
