/*
 * Loads the host's configured identity key store, unlocked with the host credential password, and
 * its configured trust store, then builds one key manager factory and one trust manager factory
 * from them at construction. The getters return those same instances on every call.
 */
package com.dorlera.security.ssl;

import com.dorlera.security.HostCredentials;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Authentication Factory for the VUE Host processes.
 */
public final class HostAuthenticationFactory implements AuthenticationFactory {

	private final KeyManagerFactory keyManagerFactory;
	private final TrustManagerFactory trustManagerFactory;

	public HostAuthenticationFactory() throws AuthenticationException {
		try {
			final KeyStore keyStore = new HostKeyStoreFactory().make();
			this.keyManagerFactory = KeyStores.newKeyManagerFactory(keyStore, new HostCredentials().getPassword());
			this.trustManagerFactory = KeyStores.newTrustManagerFactory(new HostTrustStoreFactory().make());
		} catch (Exception ex) {
			// Any failure while loading either store or building either factory, including
			// IllegalStateException from KeyStores, is wrapped here, so construction either fully
			// succeeds or throws.
			throw new AuthenticationException(ex);
		}
	}

	@Override
	public KeyManagerFactory makeKeyManagerFactory() {
		return keyManagerFactory;
	}

	@Override
	public TrustManagerFactory makeTrustManagerFactory() {
		return trustManagerFactory;
	}
}
