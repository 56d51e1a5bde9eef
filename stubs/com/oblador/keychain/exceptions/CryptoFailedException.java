/* Stand-in for react-native-keychain's CryptoFailedException. */
package com.oblador.keychain.exceptions;

import java.security.GeneralSecurityException;

/**
 * Only the message-and-cause constructor exists here; the library also takes a message alone.
 */
public class CryptoFailedException extends GeneralSecurityException {
  public CryptoFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
