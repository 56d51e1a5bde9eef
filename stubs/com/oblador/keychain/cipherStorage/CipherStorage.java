/* Stand-in for react-native-keychain's CipherStorage: how an entry's bytes are sealed. */
package com.oblador.keychain.cipherStorage;

import com.oblador.keychain.SecurityLevel;
import com.oblador.keychain.exceptions.CryptoFailedException;

/**
 * Only encrypt and decrypt are declared here; the library's interface also gives the storage's
 * name, its minimum API level and the security level it offers.
 */
public interface CipherStorage {
  class EncryptionResult {
    public final byte[] username;
    public final byte[] password;

    public EncryptionResult(byte[] username, byte[] password) {
      this.username = username;
      this.password = password;
    }
  }

  class DecryptionResult {
    public final String username;
    public final String password;

    public DecryptionResult(String username, String password) {
      this.username = username;
      this.password = password;
    }
  }

  EncryptionResult encrypt(String service, String username, String password, SecurityLevel level)
      throws CryptoFailedException;

  DecryptionResult decrypt(String service, byte[] username, byte[] password, SecurityLevel level)
      throws CryptoFailedException;
}
