/* Stand-in for Tencent push's XGPushTextMessage: a pass-through message. */
package com.tencent.android.tpush;

public class XGPushTextMessage {
  /**
   * Never set in this stub, so getters give 0 or null; the SDK fills them.
   */
  long msgId;
  String title;
  String content;
  String customContent;

  public long getMsgId() {
    return msgId;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public String getCustomContent() {
    return customContent;
  }

  @Override
  public String toString() {
    return "XGPushTextMessage [msgId=" + msgId + ", title=" + title + ", content=" + content
        + ", customContent=" + customContent + "]";
  }
}
