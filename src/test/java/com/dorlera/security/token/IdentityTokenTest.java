/*
 * Tests identity tokens that are built and signed with the test host key, encoded to Base64,
 * decoded again and verified against a trust store holding the test CA. builder supplies a token
 * with fixed IDs, a one-hour lifespan, an unrestricted read permission and an admin permission
 * limited to client 3. The interpreter tests in this package reuse that builder. The later tests
 * check expiry and the refusal of a client-restricted permission asked for without a client. They
 * also check that a foreign subject selector, an untrusted issuer or a flipped bit each make
 * verification fail.
 */
package com.dorlera.security.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlera.security.TestPki;
import com.dorlera.security.cert.HubCertSelectorFactory;
import com.dorlera.security.cert.RegExpX509CertSelector;
import com.dorlera.security.permission.NamedPermission;
import com.dorlera.security.ssl.KeyStores;
import com.dorlera.util.Date;

import java.security.KeyPair;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IdentityTokenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Package-private and static so other tests can start from the same token and override single
	 * settings, such as the lifespan, before calling build.
	 */
	static IdentityToken.Builder builder() {
		return new IdentityToken.Builder(TestPki.HOST, TestPki.HOST_KEYS.getPrivate())
			.setUserID(42).setHostID(7).setTokenID(99).setScope(IdentityToken.Scope.LOCAL)
			.setLifeSpan(1, TimeUnit.HOURS)
			.addPermission(new IdentityToken.Permission("read"))
			.addPermission(new IdentityToken.Permission("admin", ClientAccessType.INCLUSIVE, new HashSet<Integer>(Arrays.asList(3))));
	}

	private KeyStore trustStore() throws Exception {
		// Writes a fresh trust store into the per-test folder on each call and loads it as PKCS12.
		return KeyStores.newKeyStoreFromFile(TestPki.trustStore(tmp.getRoot()), TestPki.PASSWORD, "pkcs12");
	}

	@Test
	public void tokenSurvivesEncodingAndVerifies() throws Exception {
		// Taken before the build so the expiry can be bounded from both sides: one hour after this
		// moment and one hour after the checks.
		long before = System.currentTimeMillis();
		IdentityToken built = builder().build();
		String encoded = built.toBase64Encoded();
		IdentityToken token = new IdentityToken(encoded);

		// Re-encoding the decoded token gives the same text, so decoding keeps every byte.
		assertEquals(encoded, token.toBase64Encoded());
		assertEquals(42, token.getUserID());
		assertEquals(7, token.getHostID());
		assertEquals(99, token.getTokenID());
		assertEquals(IdentityToken.Scope.LOCAL, token.getScope());
		long expires = token.getExpirationDate().getTime();
		// 3600000 ms is the one-hour lifespan set in builder.
		assertTrue(expires >= before + 3600000L && expires <= System.currentTimeMillis() + 3600000L);
		assertFalse(token.isExpired());
		assertTrue(token.hasPermission(new NamedPermission("read")));
		assertFalse(token.hasPermission(new NamedPermission("write")));
		// admin is INCLUSIVE for client 3 only, so client 3 passes and client 4 fails, while read
		// carries no client set and passes for client 4 as well.
		assertTrue(token.hasPermissionForClient(new NamedPermission("admin"), 3));
		assertFalse(token.hasPermissionForClient(new NamedPermission("admin"), 4));
		assertTrue(token.hasPermissionForClient(new NamedPermission("read"), 4));
		assertTrue(token.verify(new HubCertSelectorFactory().make(), trustStore()));

		IdentityTokenCallback callback = new IdentityTokenCallback();
		callback.setIdentityToken(token);
		// The callback hands the token back in its encoded form.
		assertEquals(encoded, callback.getIdentityToken());
	}

	@Test
	public void clientRestrictedPermissionNeedsClient() {
		try {
			// Asking for admin without a client throws instead of returning false, because that
			// permission is tied to a client set.
			builder().build().hasPermission(new NamedPermission("admin"));
			fail("client restricted");
		} catch (TokenRuntimeException expected) {
			// expected
		}
	}

	@Test
	public void lifeSpanDecidesExpiry() {
		IdentityToken unlimited = new IdentityToken(builder().setLifeSpanUnlimited().build().toBase64Encoded());
		// An unlimited token expires at HEAT_DEATH, and that date survives encoding.
		assertEquals(Date.HEAT_DEATH, unlimited.getExpirationDate());
		assertFalse(unlimited.isExpired());
		// A negative lifespan puts the expiry in the past, so the token is expired as soon as it
		// is built.
		assertTrue(builder().setLifeSpan(-1, TimeUnit.SECONDS).build().isExpired());
	}

	@Test
	public void wrongSelectorOrUntrustedIssuerDoesNotVerify() throws Exception {
		KeyStore trust = trustStore();
		IdentityToken token = new IdentityToken(builder().build().toBase64Encoded());
		// This selector does not accept the host certificate, so verification fails although the
		// signature itself is valid.
		assertFalse(token.verify(new RegExpX509CertSelector(".*CN=wsprd-vuehubclient(,.*)?", ".*"), trust));

		/* Same names, but issued by a key the trust store does not hold. */
		KeyPair rogue = TestPki.keyPair();
		// The certificate carries the host and CA names and the host public key but is signed by a
		// rogue key, so it cannot be chained to the CA in the trust store.
		IdentityToken forged = new IdentityToken.Builder(
			TestPki.certificate(TestPki.HOST_DN, TestPki.CA_DN, TestPki.HOST_KEYS.getPublic(), rogue.getPrivate()),
			TestPki.HOST_KEYS.getPrivate()).setScope(IdentityToken.Scope.GLOBAL).build();
		assertFalse(new IdentityToken(forged.toBase64Encoded()).verify(new HubCertSelectorFactory().make(), trust));
	}

	@Test
	public void alteredContentDoesNotVerify() throws Exception {
		byte[] raw = java.util.Base64.getDecoder().decode(builder().build().toBase64Encoded());
		raw[raw.length - 1] ^= 1; // last byte of the signed content
		IdentityToken altered = new IdentityToken(java.util.Base64.getEncoder().encodeToString(raw));
		// Flipping one bit makes verify return false rather than raise an error.
		assertFalse(altered.verify(new HubCertSelectorFactory().make(), trustStore()));
	}
}
