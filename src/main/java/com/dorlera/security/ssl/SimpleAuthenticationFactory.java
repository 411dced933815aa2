package com.dorlera.security.ssl;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 *Configured authentication factory extracting private key credentials from a
 *configured key store.
 */
public final class SimpleAuthenticationFactory implements AuthenticationFactory {

	private final KeyManagerFactory keyManagerFactory;

	public SimpleAuthenticationFactory(File path, String password, String type) {
		KeyStore ks = KeyStores.newKeyStoreFromFile(path, password, type);
		// The store password is also used to recover the private keys.
		this.keyManagerFactory = (ks == null) ? null : KeyStores.newKeyManagerFactory(ks, password);
	}

	public SimpleAuthenticationFactory(String namespace) {
		// This is null when the namespace has no key store configuration.
		this.keyManagerFactory = KeyStores.newKeyManagerFactoryFromConfiguration(namespace);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return Key manager factory if key store available; otherwise null.
	 */
	@Override
	public KeyManagerFactory makeKeyManagerFactory() {
		return keyManagerFactory;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return Null.
	 */
	@Override
	public TrustManagerFactory makeTrustManagerFactory() {
		// This factory always returns null here, because it supplies key material only.
		return null;
	}
}
