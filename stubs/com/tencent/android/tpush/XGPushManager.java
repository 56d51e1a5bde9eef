/*
 * Stand-in for Tencent push's XGPushManager: registration hands back a token made and kept
 * locally (the vendor cloud can't be reached here), and on OPPO-family and vivo devices with
 * vendor channels on, a vendor channel token made locally too.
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
    // With vendor channels on, an OPPO-family or vivo device also gets its vendor channel token.
    String m = android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER.toLowerCase();
    String vendor = m.contains("oppo") || m.contains("oneplus") || m.contains("realme") ? "oppo"
        : m.contains("vivo") || m.contains("iqoo") ? "vivo" : null;
    if (vendor != null && XGPushConfig.prefs(context).getBoolean("other_push", false)
        && XGPushConfig.prefs(context).getString("other_push_token", null) == null) {
      XGPushConfig.prefs(context).edit().putString("other_push_type", vendor)
          .putString("other_push_token", UUID.randomUUID().toString().replace("-", "")).apply();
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
