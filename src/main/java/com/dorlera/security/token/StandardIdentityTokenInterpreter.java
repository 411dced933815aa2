/*
 * Checks identity tokens for expiry and signature trust before answering permission and user
 * questions. Every query goes through validate, so an expired or untrusted token raises an
 * exception rather than returning false.
 */
package com.dorlera.security.token;

import com.dorlera.security.permission.NamedPermission;
import com.dorlera.security.ssl.KeyStores;
import com.dorlera.util.Validator;

import java.security.KeyStore;
import java.security.cert.CertSelector;

public final class StandardIdentityTokenInterpreter implements IdentityTokenInterpreter {

	private final CertSelector certSelector;
	private final KeyStore trustStore;

	public StandardIdentityTokenInterpreter(CertSelector certSelector) {
		this.certSelector = certSelector;
		// The trust store is loaded once here and reused by every later verify call. If it is
		// null, construction fails.
		trustStore = KeyStores.newDefaultTrustStore();
		if (trustStore == null) {
			throw new SecurityException("Missing trust configuration.");
		}
	}

	@Override
	public boolean hasPermission(IdentityToken token, NamedPermission permission) throws ExpiredTokenException, IllegalTokenException {
		return validate(token).hasPermission(permission);
	}

	@Override
	public boolean hasPermissionForClient(IdentityToken token, NamedPermission permission, int clientID) throws ExpiredTokenException, IllegalTokenException {
		return validate(token).hasPermissionForClient(permission, clientID);
	}

	@Override
	public boolean isUser(IdentityToken token, int uid) throws ExpiredTokenException, IllegalTokenException {
		return validate(token).getUserID() == uid;
	}

	@Override
	public IdentityToken validate(IdentityToken token) throws ExpiredTokenException, IllegalTokenException {
		Validator.notNull("token", token);
		// Expiry is tested before the signature, so an expired token raises ExpiredTokenException
		// even if its signature would also fail.
		if (token.isExpired()) {
			throw new ExpiredTokenException();
		} else if (!token.verify(certSelector, trustStore)) {
			throw new IllegalTokenException();
		} else {
			return token;
		}
	}

}
