package com.galtanix.phone.notification;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * Notification listener that MainActivity toggles (disable then enable) so the system rebinds it
 * once the user has granted notification access. It only logs what it is told.
 */
public class NotifyService extends NotificationListenerService {
  private static final String TAG = "MyNotification";

  @Override
  public void onListenerConnected() {
    Log.d(TAG, "listener connected");
  }

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    Log.d(TAG, "posted: " + sbn.getPackageName());
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification sbn) {
    Log.d(TAG, "removed: " + sbn.getPackageName());
  }
}
