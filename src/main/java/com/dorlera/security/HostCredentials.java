package com.dorlera.security;

import com.dorlera.util.Environment;

import java.io.IOException;

/**
 * Credentials of the host's private key store, provided by the
 * <code>vue.hub.Credentials</code> configuration parameter.
 */
public final class HostCredentials {

	private static final String CFG_NAMESPACE = "vue.hub";

	private static final String KEY_CREDENTIALS = "Credentials";

	/**
	 * Returns the password of the host's private key store.
	 * 
	 * @return The configured password.
	 * @throws IOException No credentials configured or configuration unreadable.
	 */
	public String getPassword() throws IOException {
		String password = Environment.getCfgParameters(CFG_NAMESPACE).getProperty(KEY_CREDENTIALS);
		if (password == null) {
			throw new IOException("Host credentials not configured.");
		}
		return password;
	}
}
