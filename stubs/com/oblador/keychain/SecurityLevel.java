/* Stand-in for react-native-keychain's SecurityLevel. */
package com.oblador.keychain;

public enum SecurityLevel {
  ANY,
  SECURE_SOFTWARE,
  SECURE_HARDWARE
}
