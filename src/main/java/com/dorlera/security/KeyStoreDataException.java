package com.dorlera.security;

import java.security.GeneralSecurityException;

/**
 * Key store data could not be loaded.
 */
public class KeyStoreDataException extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;

	public KeyStoreDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
