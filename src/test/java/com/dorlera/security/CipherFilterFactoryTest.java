/*
 * Encrypts and decrypts through CipherFilterFactory with the host key store that TestPki writes,
 * its path passed in a system property. One test round-trips 5000 bytes, one runs without the
 * property and checks the reported message, and one supplies wrong passwords and expects a runtime
 * failure when the input filter is made.
 */
package com.dorlera.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dorlera.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CipherFilterFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Entry name and both passwords match the alias and password under which TestPki.hostKeyStore
     * stores the host key, so the store opens and the entry is found.
     */
    private static final CipherFilterInput INPUT = new CipherFilterInput() {
        public String getKeystoreEntryName() {
            return TestPki.ALIAS;
        }

        public String getKeyStorePassword() {
            return TestPki.PASSWORD;
        }

        public byte[] getKeyMaterial() {
            return "key material".getBytes();
        }

        public String getPrivateKeyPassword() {
            return TestPki.PASSWORD;
        }
    };

    @After
    public void clearProperty() {
        // The property is process-wide; clearing it after each test keeps
        // missingPropertyIsReported from seeing a path set by another test.
        System.clearProperty(CipherFilterFactory.vueKeyStoreProperty);
    }

    @Test
    public void encryptedDataReadsBack() throws Exception {
        System.setProperty(CipherFilterFactory.vueKeyStoreProperty, TestPki.hostKeyStore(tmp.getRoot()).getPath());
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 'x');
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // The output filter is closed by try-with-resources before sink is read, so anything
        // written on close is part of the ciphertext.
        try (OutputStream out = new CipherFilterFactory(INPUT, CipherMode.ENCRYPT).makeOutputFilter(sink)) {
            out.write(data);
        }
        // The first 5000 output bytes must differ from the plaintext; copyOf pads with zero bytes
        // if the output is shorter.
        assertFalse(Arrays.equals(data, Arrays.copyOf(sink.toByteArray(), data.length)));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // A separate factory in decrypt mode, with the same input, reads the ciphertext back.
        try (InputStream in = new CipherFilterFactory(INPUT, CipherMode.DECRYPT).makeInputFilter(new ByteArrayInputStream(sink.toByteArray()))) {
            FileUtil.transferStream(in, plain);
        }
        assertArrayEquals(data, plain.toByteArray());
    }

    @Test
    public void missingPropertyIsReported() {
        try {
            new CipherFilterFactory(INPUT, CipherMode.ENCRYPT).makeOutputFilter(new ByteArrayOutputStream());
            fail();
        } catch (RuntimeException expected) {
            // The message must name the missing key store property exactly.
            assertEquals("Keystore property (vue.vts.keystore) not supplied.", expected.getMessage());
        }
    }

    @Test(expected = RuntimeException.class)
    public void wrongPasswordIsReported() throws Exception {
        System.setProperty(CipherFilterFactory.vueKeyStoreProperty, TestPki.hostKeyStore(tmp.getRoot()).getPath());
        // With wrong passwords and empty input, the exception can only come from building the
        // input filter, since no data is ever read.
        new CipherFilterFactory(new CipherFilterInput() {
            public String getKeystoreEntryName() {
                return TestPki.ALIAS;
            }

            public String getKeyStorePassword() {
                return "wrong";
            }

            public byte[] getKeyMaterial() {
                return new byte[16];
            }

            public String getPrivateKeyPassword() {
                return "wrong";
            }
        }, CipherMode.DECRYPT).makeInputFilter(new ByteArrayInputStream(new byte[0]));
    }
}
