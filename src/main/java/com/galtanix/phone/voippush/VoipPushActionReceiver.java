/*
 * Receives the notification button broadcasts and forwards each one to VendorVoipPushRegistry,
 * tagged with the vendor call uuid carried in the intent extra.
 */
package com.galtanix.phone.voippush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 通知栏按钮转发（接听 / 拒接 / 挂断 / 听筒 / 扬声器）。
 */
public class VoipPushActionReceiver extends BroadcastReceiver {
  private static final String TAG = "Voip.ActionReceiver";

  public static final String ACTION_ACCEPT = "com.galtanix.phone.voippush.ACCEPT";
  public static final String ACTION_DECLINE = "com.galtanix.phone.voippush.DECLINE";
  public static final String ACTION_HANGUP = "com.galtanix.phone.voippush.HANGUP";
  public static final String ACTION_ACTIVE_HANGUP = "com.galtanix.phone.voippush.ACTIVE_HANGUP";
  public static final String ACTION_EARPIECE = "com.galtanix.phone.voippush.EARPIECE";
  public static final String ACTION_SPEAKER = "com.galtanix.phone.voippush.SPEAKER";
  public static final String EXTRA_VENDOR_CALL_UUID = "vendor_call_uuid";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (context == null || intent == null) {
      return;
    }
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    // A missing uuid extra is passed on as an empty string, never as null.
    String uuid = intent.getStringExtra(EXTRA_VENDOR_CALL_UUID);
    if (uuid == null) {
      uuid = "";
    }
    Log.i(TAG, "onReceive action=" + action + " uuid=" + uuid);
    switch (action) {
      // Only the earpiece and speaker actions become audio-route events. Every other action
      // string, including accept, decline, hangup, active hangup and any unknown action, is
      // forwarded unchanged through emitVoipAction with false as its last argument.
      case ACTION_EARPIECE:
        VendorVoipPushRegistry.emitVoipAudioRoute(uuid, "earpiece");
        break;
      case ACTION_SPEAKER:
        VendorVoipPushRegistry.emitVoipAudioRoute(uuid, "speaker");
        break;
      default:
        VendorVoipPushRegistry.emitVoipAction(action, uuid, false);
        break;
    }
  }
}
