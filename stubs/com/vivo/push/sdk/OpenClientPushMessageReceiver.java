/*
 * Stand-in for the vivo push SDK's OpenClientPushMessageReceiver. The SDK delivers by broadcast: a
 * run sends one of the ACTION_* actions with EXTRA_* values to the app's receiver, and this class
 * calls the matching callback.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
  public static final String ACTION_REG_ID = "com.vivo.push.action.REG_ID";
  public static final String ACTION_CALL = "com.vivo.push.action.CALL";
  public static final String ACTION_TRANSMISSION = "com.vivo.push.action.TRANSMISSION";
  public static final String ACTION_CLICKED = "com.vivo.push.action.NOTIFICATION_CLICKED";
  public static final String EXTRA_MSG_ID = "msgId";
  public static final String EXTRA_MESSAGE = "message";
  public static final String EXTRA_TITLE = "title";

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = String.valueOf(intent.getAction());
    String message = intent.getStringExtra(EXTRA_MESSAGE);
    switch (action) {
      case ACTION_REG_ID:
        onReceiveRegId(context, message);
        break;
      case ACTION_CALL:
        onCallMessage(new CallMessage(intent.getStringExtra(EXTRA_MSG_ID), message));
        break;
      case ACTION_TRANSMISSION:
        onTransmissionMessage(context,
            new UnvarnishedMessage(intent.getLongExtra(EXTRA_MSG_ID, 0), message));
        break;
      case ACTION_CLICKED:
        onNotificationMessageClicked(context, new UPSNotificationMessage(
            intent.getLongExtra(EXTRA_MSG_ID, 0), intent.getStringExtra(EXTRA_TITLE), message));
        break;
      default:
        break;
    }
  }

  public void onReceiveRegId(Context context, String regId) {}

  public void onCallMessage(CallMessage message) {}

  public void onTransmissionMessage(Context context, UnvarnishedMessage message) {}

  public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {}

  /**
   * No broadcast action in onReceive reaches this method, so this stub never calls it, while the
   * vivo SDK calls it for a notification that arrives with the app in the foreground.
   */
  public void onForegroundMessageArrived(UPSNotificationMessage message) {}
}
