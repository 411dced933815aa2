/*
 * Exercises the KeyStores helpers that load key stores from files, URLs, Properties and the vui.*
 * configuration, and turn them into key and trust manager factories that a TLS context accepts.
 * Each test gets its own temporary folder with freshly written test stores. configure writes a
 * properties file there and points vue.cfg at it, and restore clears that property after every
 * test. The third test pins down the failures for a wrong password, an unknown type, a missing
 * path and an unreadable default trust store.
 */
package com.dorlera.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlera.security.TestPki;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoresTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restore() {
		System.clearProperty("vue.cfg");
	}

	/**
	 * tmp.newFile throws if the file already exists, so each test may call this at most once.
	 */
	private void configure(String... lines) throws Exception {
		File cfg = tmp.newFile("vue.properties");
		try (Writer w = new FileWriter(cfg)) {
			for (String line : lines) {
				// The whole line is escaped, doubling every backslash, so Windows paths inside
				// values survive the properties format.
				w.write(line.replace("\\", "\\\\") + "\n");
			}
		}
		// Set only after the file is fully written, and cleared by restore after each test.
		System.setProperty("vue.cfg", cfg.getPath());
	}

	@Test
	public void storesLoadAndMakeUsableFactories() throws Exception {
		File host = TestPki.hostKeyStore(tmp.getRoot());
		File trust = TestPki.trustStore(tmp.getRoot());
		KeyStore ks = KeyStores.newKeyStoreFromFile(host, TestPki.PASSWORD, "pkcs12");
		assertTrue(ks.isKeyEntry(TestPki.ALIAS));
		assertEquals(TestPki.HOST, KeyStores.entryForPassword(ks, TestPki.PASSWORD).getCertificate());
		// Even with a null type the PKCS12 trust store has to load here.
		KeyStore ts = KeyStores.newKeyStoreFromURL(trust.toURI().toURL(), TestPki.PASSWORD, null);
		assertEquals(TestPki.CA, ts.getCertificate("ca"));

		Properties p = new Properties();
		p.setProperty("path", host.getPath());
		p.setProperty("password", TestPki.PASSWORD);
		assertTrue(KeyStores.newKeyStoreFromProperties(p).isKeyEntry(TestPki.ALIAS));
		// Properties without a path yield null rather than an exception, unlike the configuration
		// case in badStoresAreReported, where a password without a path is an error.
		assertNull(KeyStores.newKeyStoreFromProperties(new Properties()));

		KeyManagerFactory kmf = KeyStores.newKeyManagerFactory(ks, TestPki.PASSWORD);
		SSLContext.getInstance("TLS").init(kmf.getKeyManagers(), KeyStores.newTrustManagerFactory(ts).getTrustManagers(), null);
		X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];
		// The alias the key manager picks for RSA clients must lead to the host chain, which shows
		// the factory was initialised with the store's key.
		assertEquals(TestPki.HOST, km.getCertificateChain(km.getClientAliases("RSA", null)[0])[0]);

		assertEquals(0, KeyStores.newEmptyKeyStore().size());
		// An empty store with a null password still yields a factory.
		assertNotNull(KeyStores.newKeyManagerFactory(KeyStores.newEmptyKeyStore(), null));
	}

	@Test
	public void storesLoadFromConfiguration() throws Exception {
		File host = TestPki.hostKeyStore(tmp.getRoot());
		File trust = TestPki.trustStore(tmp.getRoot());
		configure("vui.Hypertext.keystore.path=" + host.getPath(), "vui.Hypertext.keystore.password=" + TestPki.PASSWORD,
			"vui.Hypertext.keystore.type=pkcs12", "vui.Hypertext.truststore.path=" + trust.getPath(),
			"vui.Hypertext.truststore.password=" + TestPki.PASSWORD);
		// The prefix works both with and without the trailing keystore segment.
		assertTrue(KeyStores.newKeyStoreFromConfiguration("vui.Hypertext").isKeyEntry(TestPki.ALIAS));
		assertTrue(KeyStores.newKeyStoreFromConfiguration("vui.Hypertext.keystore").isKeyEntry(TestPki.ALIAS));
		// The trust store comes from the truststore.* entries under the same prefix.
		assertTrue(KeyStores.newTrustStoreFromConfiguration("vui.Hypertext").isCertificateEntry("ca"));
		assertNotNull(KeyStores.newKeyManagerFactoryFromConfiguration("vui.Hypertext"));
		assertNotNull(new SimpleAuthenticationFactory("vui.Hypertext").makeKeyManagerFactory());
		assertNotNull(new SimpleAuthenticationFactory(host, TestPki.PASSWORD, "pkcs12").makeKeyManagerFactory());

		/* Not configured. */
		assertNull(KeyStores.newKeyStoreFromConfiguration("vui.Other"));
		// For a prefix that is not configured, the factory returns null instead of failing.
		assertNull(new SimpleAuthenticationFactory("vui.Other").makeKeyManagerFactory());
	}

	@Test
	public void badStoresAreReported() throws Exception {
		File host = TestPki.hostKeyStore(tmp.getRoot());
		try {
			KeyStores.newKeyStoreFromFile(host, "wrong", "pkcs12");
			fail("wrong password");
		} catch (IllegalStateException expected) {
			// A load failure and an unknown type both surface as IllegalStateException with fixed
			// messages, while a missing path is an IllegalArgumentException.
			assertEquals("Failed to load key store.", expected.getMessage());
		}
		try {
			KeyStores.newKeyStoreFromFile(host, TestPki.PASSWORD, "nosuchtype");
			fail("unknown type");
		} catch (IllegalStateException expected) {
			assertEquals("No provider for type \"nosuchtype\".", expected.getMessage());
		}
		configure("vui.Broken.keystore.password=x");
		try {
			KeyStores.newKeyStoreFromConfiguration("vui.Broken");
			fail("no path");
		} catch (IllegalArgumentException expected) {
			assertEquals("No store path.", expected.getMessage());
		}
		// The system property names a file that does not exist, so loading the default trust store
		// has to fail; finally removes the property so later code sees the default again.
		System.setProperty("javax.net.ssl.trustStore", new File(tmp.getRoot(), "missing.p12").getPath());
		try {
			KeyStores.newDefaultTrustStore();
			fail("unreadable trust store");
		} catch (IllegalStateException expected) {
			// expected
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
		}
	}
}
