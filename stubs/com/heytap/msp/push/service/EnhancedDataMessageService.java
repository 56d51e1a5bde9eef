/*
 * Stand-in for the OPPO (HeyTap) push SDK's EnhancedDataMessageService, which also takes call
 * messages: a start with EXTRA_CALLKIT set is handed to onCallkitMessageReceived.
 */
package com.heytap.msp.push.service;

import android.content.Intent;

import com.heytap.msp.push.mode.CallkitDataMessage;

public class EnhancedDataMessageService extends DataMessageCallbackService {
  public static final String EXTRA_CALLKIT = "callkit";
  public static final String EXTRA_PATH_TYPE = "messagePathType";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.getBooleanExtra(EXTRA_CALLKIT, false)) {
      onCallkitMessageReceived(new CallkitDataMessage(intent.getStringExtra(EXTRA_MESSAGE_ID),
          intent.getStringExtra(EXTRA_CONTENT), intent.getIntExtra(EXTRA_PATH_TYPE, 0)));
      return START_NOT_STICKY;
    }
    return super.onStartCommand(intent, flags, startId);
  }

  public void onCallkitMessageReceived(CallkitDataMessage message) {}
}
