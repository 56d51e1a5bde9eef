/* Stand-in for React Native's WritableMap (the native bridge can't load on a JVM). */
package com.facebook.react.bridge;

public interface WritableMap {
  void putString(String key, String value);

  void putInt(String key, int value);

  void putDouble(String key, double value);

  void putBoolean(String key, boolean value);

  String getString(String key);
}
