/*
 * Checks that the host authentication factories build key and trust managers from the vue.hub
 * entries of a configuration file, and that they report a missing identity and wrong credentials.
 * A class-wide temporary folder holds a db directory with the test host key store and trust store.
 * The vue.cfg system property points at a properties file in the same folder. Each test rewrites
 * that file through configure before building a factory, so each test relies on the factories
 * reading the file as it is at that moment.
 */
package com.dorlera.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlera.security.TestPki;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostAuthenticationFactoryTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once in hostStores and rewritten by every test through configure; it is static because
	 * the folder and the setup are class-wide.
	 */
	private static File cfg;

	private static void configure(String... lines) throws IOException {
		try (Writer w = new FileWriter(cfg)) {
			// Each backslash is doubled because the properties format reads a single backslash as
			// an escape, and Windows paths would otherwise lose their separators.
			w.write("VUERoot=" + tmp.getRoot().getPath().replace("\\", "\\\\") + "\n");
			for (String line : lines) {
				w.write(line + "\n");
			}
		}
	}

	@BeforeClass
	public static void hostStores() throws Exception {
		File db = new File(tmp.getRoot(), "db");
		db.mkdirs();
		// Writes the host key store and the trust store into db; the tests then name them by file
		// name only.
		TestPki.hostKeyStore(db);
		TestPki.trustStore(db);
		cfg = new File(tmp.getRoot(), "vue.properties");
		// Set before any test runs, so every factory built in this class reads cfg; restore clears
		// it afterwards so later test classes do not inherit it.
		System.setProperty("vue.cfg", cfg.getPath());
	}

	@AfterClass
	public static void restore() {
		System.clearProperty("vue.cfg");
	}

	@Test
	public void configuredHostIdentityAndTrust() throws Exception {
		// The Identity entry gives only a name and a type, with a space before the type, while the
		// TrustStore entry also carries its password; Credentials is the password for the
		// identity, as wrongCredentialsAreReported shows.
		configure("vue.hub.Identity=host.p12, pkcs12", "vue.hub.TrustStore=trust.p12,pkcs12," + TestPki.PASSWORD,
			"vue.hub.Credentials=" + TestPki.PASSWORD);
		AuthenticationFactory factory = new HostAuthenticationFactory();
		X509KeyManager km = (X509KeyManager) factory.makeKeyManagerFactory().getKeyManagers()[0];
		assertEquals(TestPki.HOST, km.getCertificateChain(TestPki.ALIAS)[0]);
		X509TrustManager tm = (X509TrustManager) factory.makeTrustManagerFactory().getTrustManagers()[0];
		// Throws if the host and CA chain does not check out against the trust store, so reaching
		// the next line is the pass condition.
		tm.checkServerTrusted(new X509Certificate[] {TestPki.HOST, TestPki.CA}, "RSA");
		// Initialising a TLS context with both factories shows that their managers are accepted
		// together.
		SSLContext.getInstance("TLS").init(factory.makeKeyManagerFactory().getKeyManagers(), factory.makeTrustManagerFactory().getTrustManagers(), null);
		assertTrue(new HostTrustStoreFactory().make().isCertificateEntry("ca"));
	}

	@Test
	public void unconfiguredIdentityIsReported() throws Exception {
		configure("vue.hub.TrustStore=trust.p12,pkcs12," + TestPki.PASSWORD, "vue.hub.Credentials=" + TestPki.PASSWORD);
		try {
			new HostAuthenticationFactory();
			fail();
		} catch (AuthenticationException expected) {
			// The constructor does not throw the configuration IOException itself; it wraps it as
			// the cause.
			assertTrue(expected.getCause() instanceof IOException);
			assertEquals("Host identity not configured.", expected.getCause().getMessage());
		}
	}

	@Test
	public void wrongCredentialsAreReported() throws Exception {
		// No trust store is configured and the key store factory is used directly, so the expected
		// failure is the one for opening host.p12 with the wrong password.
		configure("vue.hub.Identity=host.p12", "vue.hub.Credentials=wrong");
		try {
			new HostKeyStoreFactory().make();
			fail();
		} catch (com.dorlera.security.KeyStoreDataException expected) {
			assertTrue(expected.getMessage().contains("host.p12"));
		}
	}
}
