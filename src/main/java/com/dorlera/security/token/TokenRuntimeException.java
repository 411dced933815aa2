/*
 * Unchecked exception the token classes throw when reading, writing, signing or verifying a token
 * fails; its package-private constructors keep creation inside this package.
 */
package com.dorlera.security.token;

public class TokenRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -1L;

	TokenRuntimeException() {}

	TokenRuntimeException(String message) {
		super(message);
	}

	TokenRuntimeException(Throwable cause) {
		super(cause);
	}

	TokenRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
