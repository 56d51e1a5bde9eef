/*
 * Builds the vendor VoIP incoming-call title: the name, the name plus a number cut to 30
 * characters, the number alone, or "Unknown" when both are blank.
 */
package com.galtanix.phone.voippush;

/**
 * 厂商 VoIP 来电通知标题：优先展示显示名，无名时再显示号码。
 */
public final class VoipIncomingDisplayName {
  private static final int MAX_NAME_LENGTH = 30;

  private VoipIncomingDisplayName() {}

  public static String build(String resolvedName, String callerNumber) {
    String name = resolvedName == null ? "" : resolvedName.trim();
    String number = callerNumber == null ? "" : callerNumber.trim();
    if (name.isEmpty()) {
      return number.isEmpty() ? "Unknown" : truncate(number, MAX_NAME_LENGTH);
    }
    // Example: name "Alice" and number "1001" give "Alice - 1001"; a number equal to the name is
    // not repeated.
    if (!number.isEmpty() && !number.equals(name)) {
      return name + " - " + truncate(number, MAX_NAME_LENGTH);
    }
    return name;
  }

  private static String truncate(String value, int maxLen) {
    if (value.length() <= maxLen) {
      return value;
    }
    if (maxLen <= 3) {
      return value.substring(0, maxLen);
    }
    // Example: a 35-character number keeps its first 27 characters plus "...", 30 in total.
    return value.substring(0, maxLen - 3) + "...";
  }
}
