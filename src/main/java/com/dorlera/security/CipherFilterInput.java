/*
 * Supplies CipherFilterFactory with the keystore entry name, passwords and key material.
 */
package com.dorlera.security;

public interface CipherFilterInput {

    String getKeystoreEntryName();

    String getKeyStorePassword();

    byte[] getKeyMaterial();

    String getPrivateKeyPassword();

}
