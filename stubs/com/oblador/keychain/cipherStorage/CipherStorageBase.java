/*
 * Stand-in for react-native-keychain's cipher storages. The Android keystore (hardware) is not on
 * a JVM: entries are sealed with AES/CBC under a key derived from the service name, so what was
 * stored reads back and damaged bytes fail with CryptoFailedException.
 */
package com.oblador.keychain.cipherStorage;

import com.oblador.keychain.SecurityLevel;
import com.oblador.keychain.exceptions.CryptoFailedException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class CipherStorageBase implements CipherStorage {
  private static SecretKeySpec keyFor(String service) throws GeneralSecurityException {
    byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest(service.getBytes(StandardCharsets.UTF_8));
    // The AES-128 key is the first 16 bytes of the SHA-256 of the service name, so a service gets
    // the same key on every run; the library keeps its keys in the Android keystore instead.
    return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
  }

  private static byte[] seal(String service, String value) throws GeneralSecurityException {
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, keyFor(service), new IvParameterSpec(iv));
    byte[] body = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    byte[] out = Arrays.copyOf(iv, 16 + body.length);
    System.arraycopy(body, 0, out, 16, body.length);
    return out;
  }

  private static String open(String service, byte[] sealed) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, keyFor(service),
        new IvParameterSpec(Arrays.copyOf(sealed, 16)));
    return new String(cipher.doFinal(sealed, 16, sealed.length - 16), StandardCharsets.UTF_8);
  }

  /**
   * Both encrypt and decrypt ignore level here, while the library's storages fail when the
   * keystore cannot meet the level asked for.
   */
  @Override
  public EncryptionResult encrypt(String service, String username, String password,
      SecurityLevel level) throws CryptoFailedException {
    try {
      return new EncryptionResult(seal(service, username), seal(service, password));
    } catch (GeneralSecurityException e) {
      throw new CryptoFailedException("Could not encrypt data", e);
    }
  }

  @Override
  public DecryptionResult decrypt(String service, byte[] username, byte[] password,
      SecurityLevel level) throws CryptoFailedException {
    try {
      return new DecryptionResult(open(service, username), open(service, password));
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new CryptoFailedException("Could not decrypt data", e);
    }
  }
}
