/* Stand-in for react-native-keychain's CipherStorageFacebookConceal (see CipherStorageBase). */
package com.oblador.keychain.cipherStorage;

import com.facebook.react.bridge.ReactApplicationContext;

public class CipherStorageFacebookConceal extends CipherStorageBase {
  /**
   * The context is ignored here; the library builds its Conceal crypto and key chain from it.
   */
  public CipherStorageFacebookConceal(ReactApplicationContext reactContext) {}
}
