/* Stand-in for react-native-keychain's CipherStorageKeystoreAesCbc (see CipherStorageBase). */
package com.oblador.keychain.cipherStorage;

public class CipherStorageKeystoreAesCbc extends CipherStorageBase {}
