/* Stand-in for the OPPO (HeyTap) push SDK's CallkitDataMessage: a call message. */
package com.heytap.msp.push.mode;

public class CallkitDataMessage extends DataMessage {
  private final int messagePathType;

  public CallkitDataMessage(String messageID, String content, int messagePathType) {
    super(messageID, null, content);
    this.messagePathType = messagePathType;
  }

  public int getMessagePathType() {
    return messagePathType;
  }
}
