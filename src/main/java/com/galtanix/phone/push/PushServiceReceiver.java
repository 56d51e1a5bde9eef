/*
 * Receives callbacks from the Tencent push library. Only pass-through messages and shown
 * notifications are handled; every other callback is empty. Both handlers turn the message into
 * the same event map, wake the screen if it is off, and persist a ring message into the SQLite
 * table used by React Native AsyncStorage. Only then do they emit the map to JavaScript under one
 * event name. The stored copy lets JavaScript find the latest ring even when the emit does not
 * reach it, since saveMsgToStorage keeps only the ring with the highest timestamp under a single
 * key.
 */
package com.galtanix.phone.push;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONObject;

public class PushServiceReceiver extends XGPushBaseReceiver {
    // TAG
    public static final String LogTag = "TPush.PushServiceReceiver";

    /**
     * JavaScript subscribes to this name through DeviceEventEmitter; both handlers emit under it.
     */
    private static final String EVENT_NAME = "com.galtanix.phone.push";

    // 注册结果、详见 com.tencent.android.tpush.XGPushBaseReceiver
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
    }


    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
    }


    @Override
    public void onSetAccountResult(Context context, int errorCode, String accountName) {
    }


    @Override
    public void onDeleteAccountResult(Context context, int errorCode, String accountName) {
    }


    @Override
    public void onSetAttributeResult(Context context, int errorCode, String attributeName) {
    }


    @Override
    public void onDeleteAttributeResult(Context context, int errorCode, String attributeName) {
    }


    @Override
    public void onQueryTagsResult(Context context, int errorCode, String tagName, String content) {
    }

    // 消息透传、详见 com.tencent.android.tpush.XGPushBaseReceiver
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        Log.d(LogTag, "收到消息Text: " + message.toString());
        WritableMap event = Arguments.createMap();
        // The text event type is used here and in onNotificationShowedResult alike, so JavaScript
        // cannot tell the two paths apart by type.
        event.putString("eventType", PushMessageHandler.EVENT_TYPE_TEXT);
        event.putString("eventId", String.valueOf(message.getMsgId()));
        if (message.getTitle() != null) {
            event.putString("eventTitle", message.getTitle());
        } else {
            event.putString("eventTitle", "");
        }

        String content = "";
        // Custom content wins over the body; if both are null or empty, the event carries an empty
        // string. Only the custom content is passed to storage.
        if (message.getCustomContent() != null && !message.getCustomContent().isEmpty()) {
            content = message.getCustomContent();
        } else if (message.getContent() != null && !message.getContent().isEmpty()) {
            content = message.getContent();
        }

        event.putString("eventContent", content);

        // Storage runs before the emit, so the ring is saved even when sendEvent throws because no
        // React context exists yet.
        wakeUpScreen(context);
        saveMsgToStorage(message.getCustomContent(), context);
        PushServiceModule.sendEvent(EVENT_NAME, event);
    }

    // 通知点击回调
    @Override
    public void onNotificationClickedResult(Context context, XGPushClickedResult message) {
    }

    // 通知展示回调
    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult message) {
        Log.d(LogTag, "收到消息Notify: " + message.toString());
        WritableMap event = Arguments.createMap();
        // Same mapping as onTextMessage, read from the shown-notification result.
        event.putString("eventType", PushMessageHandler.EVENT_TYPE_TEXT);
        event.putString("eventId", String.valueOf(message.getMsgId()));

        if (message.getTitle() != null) {
            event.putString("eventTitle", message.getTitle());
        } else {
            event.putString("eventTitle", "");
        }

        String content = "";
        if (message.getCustomContent() != null && !message.getCustomContent().isEmpty()) {
            content = message.getCustomContent();
        } else if (message.getContent() != null && !message.getContent().isEmpty()) {
            content = message.getContent();
        }

        event.putString("eventContent", content);

        wakeUpScreen(context);
        saveMsgToStorage(message.getCustomContent(), context);
        PushServiceModule.sendEvent(EVENT_NAME, event);
    }

    // 反注册回调
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
    }

    private void saveMsgToStorage(String msg, Context context) {
        /**
         * {"callstatus": "ring", "timestamp": "1600255119", "callid": "1600255119344-12382.368266@file.endpoint.softswitch", "caller": "caller", "callee": "callee"}
         */
        if (msg != null && msg.length() != 0) {
            try {
                Long newmsgTimestamp = 1L;
                JSONObject newMsgObj = new JSONObject(msg);

                if(newMsgObj.isNull("timestamp") == false && newMsgObj.isNull("callstatus") == false) {
                    String newMsgContent = newMsgObj.getString("callstatus");
                    if(newMsgContent.equals("ring") == false) {
                        return;
                    }

                    // The timestamp is read as a string and parsed as a Long. A non-integer value
                    // throws, and the outer catch drops the message.
                    newmsgTimestamp = Long.valueOf(newMsgObj.getString("timestamp"));

                    // getValueFromStorage returns an empty string when the key is absent or the
                    // query fails, so in both cases the first ring is stored directly.
                    String logValue = getValueFromStorage("androidNewMessage", context);
                    if (logValue.isEmpty()) {
                        saveKeyValuePair("androidNewMessage", msg, context);
                    } else {
                        Long oldTimestamp = 0L;

                        if(logValue != null && logValue.length() != 0) {
                            try {
                                JSONObject oldMsgObj = new JSONObject(logValue);
                                if(oldMsgObj.isNull("timestamp") == false) {
                                    // An unparseable stored value leaves oldTimestamp at 0, so any
                                    // positive new timestamp replaces it.
                                    oldTimestamp = Long.valueOf(oldMsgObj.getString("timestamp"));
                                }

                            }catch (Exception error) {
                                Log.w(LogTag, "get log timestamp error", error);
                            }
                        }

                        // The comparison is strict. With 1600255119 stored, a new ring at
                        // 1600255200 replaces it, while a new ring at 1600255119 keeps the stored
                        // message.
                        if(newmsgTimestamp > oldTimestamp) {
                            // 最新的消息时间大于保存的消息时间
                            saveKeyValuePair("androidNewMessage", msg, context);
                        }
                    }
                }

            }catch (Exception e) {
                Log.w(LogTag, "get timestamp error", e);
            }
        }
    }

    private void saveKeyValuePair(String key, String value, Context context) {
        SQLiteDatabase database = ReactDatabaseSupplier.getInstance(context).get();

        try
        {
            // catalystLocalStorage is the table AsyncStorage reads, so JavaScript sees this value
            // under the same key. INSERT OR REPLACE overwrites an existing row for the key, and
            // failures are logged rather than thrown.
            database.execSQL("INSERT OR REPLACE INTO catalystLocalStorage VALUES (?, ?);", new Object[]{key, value});
        }catch (Exception error) {
            Log.w("Android Message", "save error " + error.getMessage(), error);
        }
    }


    private String getValueFromStorage(String key, Context context) {
        String value = "";

        SQLiteDatabase database = ReactDatabaseSupplier.getInstance(context).get();

        Cursor catalystLocalStorage = null;
        try {
            // The key column is quoted with backticks, and the value column is looked up by name.
            catalystLocalStorage = database.rawQuery("SELECT * FROM catalystLocalStorage WHERE `key`=?", new String[]{key});
            if (!catalystLocalStorage.moveToFirst()) {
                Log.d("Android Message", "0");
                value = "";
            } else {
                value = catalystLocalStorage.getString(catalystLocalStorage.getColumnIndex("value"));
            }
        }catch (Exception error) {
            Log.w("Android Message", "get error " + error.getMessage(), error);
        }finally {
            if(catalystLocalStorage != null) {
                // The cursor is closed on every path, including failures.
                catalystLocalStorage.close();
            }
        }

        return value;
    }


    private void wakeUpScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The screen state is checked first, so a lock is requested only while the screen is off.
        // ACQUIRE_CAUSES_WAKEUP makes the acquire itself turn the screen on.
        boolean screenOn = pm.isScreenOn();
        if (!screenOn) {
            //获取PowerManager.WakeLock对象,后面的参数|表示同时传入两个值,最后的是LogCat里用的Tag
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
            wl.acquire(10 * 60 * 1000L /*10 minutes*/);//点亮屏幕
            wl.release();
        }
    }
}
