/* Stand-in for the vendor call kit's VoipCall: the description of a call shown by the system UI. */
package com.voip.service;

public class VoipCall {
  private String callId;
  private String msgId;
  private int voipCallType;
  private String userName;
  private int direction;
  private int voipCallState;
  private boolean voiceAnswerSupported;
  private boolean showBannerForIncomingCall;
  private boolean conferenceCall;
  private String packageName;
  private String activityName;
  private byte[] userProfile;

  public String getCallId() {
    return callId;
  }

  public void setCallId(String callId) {
    this.callId = callId;
  }

  public void setMsgId(String msgId) {
    this.msgId = msgId;
  }

  public void setVoipCallType(int voipCallType) {
    this.voipCallType = voipCallType;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setDirection(int direction) {
    this.direction = direction;
  }

  public int getVoipCallState() {
    return voipCallState;
  }

  public void setVoipCallState(int voipCallState) {
    this.voipCallState = voipCallState;
  }

  public void setVoiceAnswerSupported(boolean voiceAnswerSupported) {
    this.voiceAnswerSupported = voiceAnswerSupported;
  }

  public void setShowBannerForIncomingCall(boolean showBannerForIncomingCall) {
    this.showBannerForIncomingCall = showBannerForIncomingCall;
  }

  public void setConferenceCall(boolean conferenceCall) {
    this.conferenceCall = conferenceCall;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public void setActivityName(String activityName) {
    this.activityName = activityName;
  }

  public void setUserProfile(byte[] userProfile) {
    this.userProfile = userProfile;
  }
}
