/* Stand-in for react-native-keychain's CipherStorageKeystoreRsaEcb (see CipherStorageBase). */
package com.oblador.keychain.cipherStorage;

public class CipherStorageKeystoreRsaEcb extends CipherStorageBase {}
