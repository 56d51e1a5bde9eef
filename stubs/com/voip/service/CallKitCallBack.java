/* Stand-in for the vendor call kit's CallKitCallBack: what the user does in the system call UI. */
package com.voip.service;

import android.os.Bundle;

public interface CallKitCallBack {
  void answerCall(String uuid);

  void answerCallWithType(String uuid, int callType);

  void rejectCall(String uuid);

  void changeCallType(String uuid, int callType);

  void disconnectCall(String uuid);

  void mute(String uuid, boolean muted);

  void changeAudioRoute(String uuid, int route);

  void onCallKitEvent(int event, Bundle bundle);
}
