/*
 * Tests the standard interpreter, which validates a token against a subject selector and the trust
 * available to it before it answers permission and user questions. Before each test,
 * TestPki.trustByProperties writes the test trust store into the temporary folder, and only then
 * is the interpreter built. restore runs clearTrustProperties after each test. Valid tokens are
 * answered. Expired, untrusted and foreign-subject tokens are refused with the expected exception,
 * as is a valid token once the test trust settings are gone.
 */
package com.dorlera.security.token;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorlera.security.TestPki;
import com.dorlera.security.cert.HubCertSelectorFactory;
import com.dorlera.security.cert.RegExpX509CertSelector;
import com.dorlera.security.permission.NamedPermission;

import java.security.KeyPair;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandardIdentityTokenInterpreterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IdentityTokenInterpreter interpreter;

	@Before
	public void trustTheTestCa() throws Exception {
		TestPki.trustByProperties(tmp.getRoot());
		// Built after the trust settings are in place, and built again for every test.
		interpreter = new StandardIdentityTokenInterpreter(new HubCertSelectorFactory().make());
	}

	@After
	public void restore() {
		TestPki.clearTrustProperties();
	}

	@Test
	public void validTokenIsInterpreted() throws Exception {
		IdentityToken token = new IdentityToken(IdentityTokenTest.builder().build().toBase64Encoded());
		// When validation passes, validate returns the very object it was given.
		assertSame(token, interpreter.validate(token));
		assertTrue(interpreter.hasPermission(token, new NamedPermission("read")));
		assertFalse(interpreter.hasPermission(token, new NamedPermission("write")));
		assertTrue(interpreter.hasPermissionForClient(token, new NamedPermission("admin"), 3));
		assertFalse(interpreter.hasPermissionForClient(token, new NamedPermission("admin"), 5));
		assertTrue(interpreter.isUser(token, 42));
		assertFalse(interpreter.isUser(token, 43));
	}

	@Test(expected = ExpiredTokenException.class)
	public void expiredTokenIsRefused() throws Exception {
		interpreter.validate(IdentityTokenTest.builder().setLifeSpan(-1, TimeUnit.SECONDS).build());
	}

	@Test(expected = IllegalTokenException.class)
	public void untrustedTokenIsRefused() throws Exception {
		KeyPair rogue = TestPki.keyPair();
		// Even isUser validates first, so the untrusted issuer raises IllegalTokenException
		// although the token's user ID is the 42 being asked about.
		interpreter.isUser(new IdentityToken.Builder(
			TestPki.certificate(TestPki.HOST_DN, TestPki.CA_DN, TestPki.HOST_KEYS.getPublic(), rogue.getPrivate()),
			TestPki.HOST_KEYS.getPrivate()).setScope(IdentityToken.Scope.GLOBAL).setLifeSpanUnlimited().setUserID(42).build(), 42);
	}

	@Test(expected = IllegalTokenException.class)
	public void tokenOfAnotherSubjectIsRefused() throws Exception {
		// This selector does not accept the host certificate, so even a plain hasPermission call
		// refuses the token.
		new StandardIdentityTokenInterpreter(new RegExpX509CertSelector(".*CN=wsprd-vuehubclient", ".*"))
			.hasPermission(IdentityTokenTest.builder().build(), new NamedPermission("read"));
	}

	@Test(expected = IllegalTokenException.class)
	public void jdkTrustStoreDoesNotTrustTheTestCa() throws Exception {
		// Clears the test trust settings first, so validation runs without them and the token has
		// to be refused.
		restore();
		new StandardIdentityTokenInterpreter(new HubCertSelectorFactory().make()).validate(IdentityTokenTest.builder().build());
	}
}
