package com.dorlera.security.ssl;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Interface providing access to key manager factory and trust manager factory
 * objects for use in setting up SSL connections.
 * @see KeyManagerFactory
 * @see KeyStores
 * @see TrustManagerFactory
 */
public interface AuthenticationFactory {

	/**
	 * Constructs new key manager factory instance.
	 * 
	 * @return Configured instance.
	 */
	KeyManagerFactory makeKeyManagerFactory();

	/**
	 * Constructs new trust manager factory instance.
	 * 
	 * @return Configured instance.
	 */
	TrustManagerFactory makeTrustManagerFactory();
}
