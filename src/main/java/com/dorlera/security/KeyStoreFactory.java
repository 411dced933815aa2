package com.dorlera.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Makes a key store from its configured source.
 */
public interface KeyStoreFactory {

	/**
	 * Constructs the key store.
	 * 
	 * @return Loaded key store.
	 * @throws IOException Source not configured or unreadable.
	 * @throws GeneralSecurityException Source data unusable.
	 */
	KeyStore make() throws IOException, GeneralSecurityException;
}
