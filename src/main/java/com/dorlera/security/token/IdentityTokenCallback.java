/*
 * Carries an identity token as its base 64 string so it can pass through a callback exchange.
 */
package com.dorlera.security.token;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

public class IdentityTokenCallback implements Callback, Serializable {

	private static final long serialVersionUID = -1L;

	private String encodedToken;

	public String getIdentityToken() {
		return encodedToken;
	}

	public void setIdentityToken(IdentityToken token) {
		// Only the encoded text is kept; a null token throws here.
		encodedToken = token.toBase64Encoded();
	}

}
