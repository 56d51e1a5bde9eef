/* Stand-in for react-native-keychain's PrefsStorage: names of a service's entries in its prefs. */
package com.oblador.keychain;

public class PrefsStorage {
  public static final String KEYCHAIN_DATA = "RN_KEYCHAIN";

  public static String getKeyForUsername(String service) {
    return service + ":u";
  }

  public static String getKeyForPassword(String service) {
    return service + ":p";
  }

  public static String getKeyForCipherStorage(String service) {
    return service + ":c";
  }
}
