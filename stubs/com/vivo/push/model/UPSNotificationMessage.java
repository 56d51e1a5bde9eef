/* Stand-in for the vivo push SDK's UPSNotificationMessage: a notification message. */
package com.vivo.push.model;

/**
 * Unlike the vivo SDK's message, this stub keeps only id, title and content, with no custom
 * parameters.
 */
public class UPSNotificationMessage {
  private final long msgId;
  private final String title;
  private final String content;

  public UPSNotificationMessage(long msgId, String title, String content) {
    this.msgId = msgId;
    this.title = title;
    this.content = content;
  }

  public long getMsgId() {
    return msgId;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }
}
