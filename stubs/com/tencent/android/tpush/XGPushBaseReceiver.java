/*
 * Stand-in for Tencent push's XGPushBaseReceiver. The SDK delivers by broadcast: a run feeds a
 * message in by sending ACTION_PUSH_MESSAGE (or ACTION_NOTIFICATION_SHOWED) to the app's receiver
 * with the EXTRA_* values, and this class calls the matching callback.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
  public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
  public static final String ACTION_NOTIFICATION_SHOWED =
      "com.tencent.android.tpush.action.NOTIFICATION_SHOWED";
  public static final String EXTRA_MSG_ID = "msgId";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_CONTENT = "content";
  public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

  /**
   * Only these two actions are dispatched, and any other intent is dropped. So onRegisterResult,
   * the tag, account and attribute callbacks and onNotificationClickedResult are never called from
   * here, while the SDK's receiver delivers each of them.
   */
  @Override
  public final void onReceive(Context context, Intent intent) {
    if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
      XGPushTextMessage message = new XGPushTextMessage();
      message.msgId = intent.getLongExtra(EXTRA_MSG_ID, 0);
      message.title = intent.getStringExtra(EXTRA_TITLE);
      message.content = intent.getStringExtra(EXTRA_CONTENT);
      message.customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
      onTextMessage(context, message);
    } else if (ACTION_NOTIFICATION_SHOWED.equals(intent.getAction())) {
      XGPushShowedResult result = new XGPushShowedResult();
      result.msgId = intent.getLongExtra(EXTRA_MSG_ID, 0);
      result.title = intent.getStringExtra(EXTRA_TITLE);
      result.content = intent.getStringExtra(EXTRA_CONTENT);
      result.customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
      onNotificationShowedResult(context, result);
    }
  }

  public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

  public abstract void onUnregisterResult(Context context, int errorCode);

  public abstract void onSetTagResult(Context context, int errorCode, String tagName);

  public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

  public abstract void onSetAccountResult(Context context, int errorCode, String accountName);

  public abstract void onDeleteAccountResult(Context context, int errorCode, String accountName);

  public abstract void onSetAttributeResult(Context context, int errorCode, String attributeName);

  public abstract void onDeleteAttributeResult(Context context, int errorCode, String attributeName);

  public abstract void onQueryTagsResult(Context context, int errorCode, String tagName, String content);

  public abstract void onTextMessage(Context context, XGPushTextMessage message);

  public abstract void onNotificationClickedResult(Context context, XGPushClickedResult message);

  public abstract void onNotificationShowedResult(Context context, XGPushShowedResult message);
}
