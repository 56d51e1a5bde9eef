/*
 * Stand-in for the vendor call kit's CallKitManager, the phone's system call UI (a device, not
 * rebuilt). It is available on OPPO-family and vivo devices (read off the manufacturer), records
 * the calls reported to it with their state, audio route and mute, and calls the registered
 * callback when a run answers, rejects, hangs up, mutes or changes the route as the user would.
 */
package com.voip.service;

import android.app.Application;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

public class CallKitManager {
  public static final int ERROR_NONE = 0;
  public static final int ERROR_NOT_REGISTERED = 5;
  public static final int ERROR_FEATURE_UNSUPPORTED = 11;
  private static final CallKitManager INSTANCE = new CallKitManager();

  private final Map<String, VoipCall> calls = new LinkedHashMap<>();
  private final Map<String, Integer> audioRoutes = new LinkedHashMap<>();
  private final Map<String, Boolean> mutes = new LinkedHashMap<>();
  private CallKitCallBack callBack;

  public static CallKitManager getInstance() {
    return INSTANCE;
  }

  public int on(Application application) {
    String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
    boolean device = m.contains("oppo") || m.contains("oneplus") || m.contains("realme")
        || m.contains("vivo") || m.contains("iqoo");
    return device ? ERROR_NONE : ERROR_FEATURE_UNSUPPORTED;
  }

  public synchronized void register(CallKitCallBack callBack) {
    this.callBack = callBack;
  }

  public int reportIncomingCall(VoipCall call, ServerCallBack serverCallBack) {
    synchronized (this) {
      if (callBack == null) {
        return ERROR_NOT_REGISTERED;
      }
      calls.put(call.getCallId(), call);
    }
    serverCallBack.onServerConnecting();
    serverCallBack.onServerReady();
    return ERROR_NONE;
  }

  public synchronized void updateCallState(String uuid, int state) {
    VoipCall call = calls.get(uuid);
    if (call != null) {
      call.setVoipCallState(state);
    }
  }

  public synchronized void reportCallAudioRouteEvent(String uuid, int route, int support) {
    audioRoutes.put(uuid, route);
  }

  public synchronized void reportCallMuteEvent(String uuid, boolean muted) {
    mutes.put(uuid, muted);
  }

  public synchronized VoipCall getReportedCall(String uuid) {
    return calls.get(uuid);
  }

  public synchronized Integer getAudioRoute(String uuid) {
    return audioRoutes.get(uuid);
  }

  public synchronized Boolean getMute(String uuid) {
    return mutes.get(uuid);
  }

  /** The user answers the call in the system UI. */
  public void userAnswer(String uuid) {
    callBack.answerCall(uuid);
  }

  /** The user rejects the ringing call. */
  public void userReject(String uuid) {
    callBack.rejectCall(uuid);
  }

  /** The user hangs up the call. */
  public void userHangUp(String uuid) {
    callBack.disconnectCall(uuid);
  }

  /** The user taps mute. */
  public void userMute(String uuid, boolean muted) {
    callBack.mute(uuid, muted);
  }

  /** The user picks an audio route. */
  public void userChangeAudioRoute(String uuid, int route) {
    callBack.changeAudioRoute(uuid, route);
  }
}
