/*
 * Stand-in for the OPPO (HeyTap) push SDK's DataMessageCallbackService. The SDK starts the app's
 * service with the message: a run does so with EXTRA_MESSAGE_ID, EXTRA_TITLE and EXTRA_CONTENT,
 * and processMessage is called with them.
 */
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

public class DataMessageCallbackService extends Service {
  public static final String EXTRA_MESSAGE_ID = "messageID";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_CONTENT = "content";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.hasExtra(EXTRA_CONTENT)) {
      processMessage(getApplicationContext(), new DataMessage(
          intent.getStringExtra(EXTRA_MESSAGE_ID), intent.getStringExtra(EXTRA_TITLE),
          intent.getStringExtra(EXTRA_CONTENT)));
    }
    return START_NOT_STICKY;
  }

  public void processMessage(Context context, DataMessage message) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
