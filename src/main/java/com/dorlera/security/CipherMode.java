/*
 * Chooses encryption or decryption for CipherFilterFactory; each constant returns the matching
 * javax.crypto.Cipher mode for Cipher.init.
 */
package com.dorlera.security;

import javax.crypto.Cipher;

public enum CipherMode {

    ENCRYPT {

        @Override
        int toJCECipherMode() {
            return Cipher.ENCRYPT_MODE;
        }

    },
    DECRYPT {

        @Override
        int toJCECipherMode() {
            return Cipher.DECRYPT_MODE;
        }

    };

    abstract int toJCECipherMode();
}
