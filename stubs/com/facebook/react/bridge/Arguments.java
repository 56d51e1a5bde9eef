/* Stand-in for React Native's Arguments: creates Java-backed maps. */
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
