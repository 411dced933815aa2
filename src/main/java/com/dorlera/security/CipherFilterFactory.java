/*
 * Wraps streams in AES CipherInputStream or CipherOutputStream with a key derived on each call.
 * makeCipher reads a PKCS12 keystore from the file named by the vue.vts.keystore system property
 * and takes a private key entry with the passwords from CipherFilterInput. It runs the key
 * material through RSA with that private key and uses the first 16 bytes of the result as an AES
 * key. Each filter gets its own cipher, so the keystore is read every time. Each failure is thrown
 * as a RuntimeException carrying the cause.
 */
package com.dorlera.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CipherFilterFactory implements FilterFactory {

    public static final String vueKeyStoreProperty = "vue.vts.keystore";
    
    /**
     * Source of the keystore password, entry name, private key password and key material, read
     * anew for each cipher.
     */
    private final CipherFilterInput cipherInput;
    private final CipherMode cipherMode;    
    
    public CipherFilterFactory(CipherFilterInput cipherInput, CipherMode cipherMode) {
        this.cipherInput = cipherInput;
        this.cipherMode = cipherMode;
    }
    
    @Override
    public InputStream makeInputFilter(InputStream source) {
        return new CipherInputStream(source, makeCipher(cipherInput, cipherMode.toJCECipherMode()));
    }

    @Override
    public OutputStream makeOutputFilter(OutputStream source) {
        return new CipherOutputStream(source, makeCipher(cipherInput, cipherMode.toJCECipherMode()));
    }
    
    private static Cipher makeCipher(CipherFilterInput cipherInput, int jceCipherMode) {

        // Read on every call, so a changed property takes effect for the next filter.
        final String keystorePath = System.getProperty(vueKeyStoreProperty);
        if (keystorePath == null) {
            throw new RuntimeException("Keystore property (" + vueKeyStoreProperty + ")"
                    + " not supplied.");
        }

        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException ex) {
            throw new RuntimeException("Failed to instantiate PKCS12 Keystore.", ex);
        }

        PrivateKey privateKey;
        try {
            // try-with-resources closes the keystore file once it is loaded.
            try (FileInputStream keystoreStream = new FileInputStream(keystorePath)) {
                ks.load(keystoreStream,
                        cipherInput.getKeyStorePassword().toCharArray());
            }

            KeyStore.Entry entry = ks.getEntry(cipherInput.getKeystoreEntryName(),
                    new KeyStore.PasswordProtection(cipherInput.getPrivateKeyPassword().toCharArray()));

            // A missing entry leads to a NullPointerException and an entry of another kind to a
            // ClassCastException; the catch below reports both.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
            privateKey = privateKeyEntry.getPrivateKey();
        } // A lot can go wrong here (bad password, bad filename,
        // bad key entry, etc.); all of it is reported as one failure.
        catch (Exception ex) {
            throw new RuntimeException("Failed to retrieve privateKey", ex);
        }

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The RSA step uses encrypt mode with the private key whichever CipherMode was given;
            // only the AES cipher below takes jceCipherMode.
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Failed to instantiate RSA cipher", ex);
        } catch (NoSuchPaddingException ex) {
            throw new RuntimeException("Failed to instantiate RSA cipher", ex);
        } catch (InvalidKeyException ex) {
            throw new RuntimeException("Failed to initialize RSA cipher", ex);
        }

        // 16 bytes make an AES-128 key. The RSA output is as long as the key modulus, and only its
        // start is kept.
        byte[] keyBytes = new byte[16];
        try {
            System.arraycopy(cipher.doFinal(cipherInput.getKeyMaterial()),
                    0, keyBytes, 0, 16);
        } catch (IllegalBlockSizeException ex) {
            throw new RuntimeException("Illegal block size for RSA cipher", ex);
        } catch (BadPaddingException ex) {
            throw new RuntimeException("Bad padding for RSA cipher", ex);
        }

        SecretKey key = new SecretKeySpec(keyBytes, "AES");

        try {
            // "AES" alone leaves the mode and padding to the provider's defaults.
            cipher = Cipher.getInstance("AES");
            cipher.init(jceCipherMode, key);
            return cipher;
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Failed to instantiate AES cipher", ex);
        } catch (NoSuchPaddingException ex) {
            throw new RuntimeException("Failed to instantiate AES cipher", ex);
        } catch (InvalidKeyException ex) {
            throw new RuntimeException("Failed to initialize AES cipher", ex);
        }
    }
}
