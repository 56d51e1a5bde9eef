/* Stand-in for React Native's JavaOnlyMap: a WritableMap backed by a Java map. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class JavaOnlyMap implements WritableMap {
  private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    values.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Override
  public String getString(String key) {
    Object value = values.get(key);
    // Converts non-string values with toString, where React Native's JavaOnlyMap casts and throws
    // on them.
    return value != null ? value.toString() : null;
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
