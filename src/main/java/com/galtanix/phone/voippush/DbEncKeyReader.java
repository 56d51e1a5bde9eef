/*
 * Recovers the database encryption key that react-native-keychain stored in its SharedPreferences
 * file, without going through the JavaScript keychain API. readHexKey base64-decodes the stored
 * username and password ciphertexts. It then picks the cipher implementation from the name saved
 * alongside them, decrypts, and returns the password field as the key. Every failure path logs and
 * returns null, so callers get either a 64-character string or null.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.oblador.keychain.PrefsStorage;
import com.oblador.keychain.SecurityLevel;
import com.oblador.keychain.cipherStorage.CipherStorage;
import com.oblador.keychain.cipherStorage.CipherStorageFacebookConceal;
import com.oblador.keychain.cipherStorage.CipherStorageKeystoreAesCbc;
import com.oblador.keychain.cipherStorage.CipherStorageKeystoreRsaEcb;
import com.oblador.keychain.exceptions.CryptoFailedException;

/**
 * 从 RN_KEYCHAIN 读取并解密 SQLite HEX Key。
 */
final class DbEncKeyReader {

  private static final String TAG = "Voip.DbEncKey";
  private static final String PREFS_NAME = "RN_KEYCHAIN";
  /**
   * Service name that PrefsStorage uses to derive the username, password and cipher-name
   * preference keys.
   */
  static final String KEYCHAIN_SERVICE = "yunphone_sqlite_enc_key";

  private DbEncKeyReader() {
  }

  static String readHexKey(Context context) {
    if (context == null) {
      return null;
    }
    try {
      SharedPreferences prefs =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      byte[] usernameCipher =
        decodeEntry(prefs, PrefsStorage.getKeyForUsername(KEYCHAIN_SERVICE));
      byte[] passwordCipher =
        decodeEntry(prefs, PrefsStorage.getKeyForPassword(KEYCHAIN_SERVICE));
      // Both ciphertexts are required, and an absent or empty entry in either one means no usable
      // key is stored.
      if (usernameCipher == null || passwordCipher == null) {
        Log.d(TAG, "Keychain entry missing");
        return null;
      }

      String cipherName =
        prefs.getString(PrefsStorage.getKeyForCipherStorage(KEYCHAIN_SERVICE), null);
      if (cipherName == null) {
        // When no cipher name is stored, the AES-CBC keystore cipher is assumed.
        cipherName = "KeystoreAESCBC";
      }

      CipherStorage storage = cipherForName(context, cipherName);
      if (storage == null) {
        Log.w(TAG, "Unknown cipher: " + cipherName);
        return null;
      }

      String hex = storage.decrypt(
        KEYCHAIN_SERVICE,
        usernameCipher,
        passwordCipher,
        SecurityLevel.ANY
      ).password;
      // Any decrypted value that is not exactly 64 characters is rejected, and its length is
      // logged, with 0 for null.
      if (hex == null || hex.length() != 64) {
        Log.w(TAG, "Unexpected key length: " + (hex != null ? hex.length() : 0));
        return null;
      }
      return hex;
    } catch (CryptoFailedException e) {
      Log.w(TAG, "Keychain decrypt failed", e);
      return null;
    } catch (Throwable t) {
      Log.w(TAG, "readHexKey failed", t);
      return null;
    }
  }

  private static byte[] decodeEntry(SharedPreferences prefs, String prefsKey) {
    String b64 = prefs.getString(prefsKey, null);
    if (b64 == null || b64.isEmpty()) {
      return null;
    }
    return Base64.decode(b64, Base64.DEFAULT);
  }

  private static CipherStorage cipherForName(Context ctx, String cipherName) {
    if ("KeystoreAESCBC".equals(cipherName)) {
      return new CipherStorageKeystoreAesCbc();
    }
    if ("KeystoreRSAECB".equals(cipherName)) {
      return new CipherStorageKeystoreRsaEcb();
    }
    // Only the Conceal cipher needs a React context. The two keystore ciphers are built without
    // one.
    if ("FacebookConceal".equals(cipherName)) {
      ReactApplicationContext rnCtx = resolveReactApplicationContext(ctx);
      if (rnCtx != null) {
        return new CipherStorageFacebookConceal(rnCtx);
      }
      Log.w(TAG, "FacebookConceal cipher requires ReactApplicationContext");
      return null;
    }
    return null;
  }

  /**
   * Walks from the application to ReactNativeHost, then ReactInstanceManager, then the current
   * React context. It returns null at the first missing link, for example when no React context
   * exists yet.
   */
  private static ReactApplicationContext resolveReactApplicationContext(Context ctx) {
    Context appCtx = ctx.getApplicationContext();
    if (!(appCtx instanceof ReactApplication)) {
      return null;
    }
    ReactNativeHost host = ((ReactApplication) appCtx).getReactNativeHost();
    if (host == null) {
      return null;
    }
    ReactInstanceManager manager = host.getReactInstanceManager();
    if (manager == null) {
      return null;
    }
    ReactContext reactContext = manager.getCurrentReactContext();
    if (reactContext instanceof ReactApplicationContext) {
      return (ReactApplicationContext) reactContext;
    }
    return null;
  }
}
