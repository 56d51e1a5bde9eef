/*
 * Stand-in for Tencent push's XGPushManager: registration hands back a token made and kept
 * locally (the vendor cloud can't be reached here).
 */
package com.tencent.android.tpush;

import android.app.NotificationManager;
import android.content.Context;

import java.util.UUID;

public class XGPushManager {
  /** Tag of the notifications that the push SDK itself posts. */
  public static final String NOTIFICATION_TAG = "tpush";

  public static void registerPush(Context context, XGIOperateCallback callback) {
    String token = XGPushConfig.prefs(context).getString("token", null);
    if (token == null) {
      token = UUID.randomUUID().toString().replace("-", "");
      XGPushConfig.prefs(context).edit().putString("token", token).apply();
    }
    callback.onSuccess(token, 0);
  }

  public static void cancelAllNotifaction(Context context) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
      if (NOTIFICATION_TAG.equals(n.getTag())) {
        manager.cancel(NOTIFICATION_TAG, n.getId());
      }
    }
  }
}
