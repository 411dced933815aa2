package com.dorlera.security.ssl;

import com.dorlera.security.KeyStoreFactory;
import com.dorlera.util.Environment;
import com.dorlera.util.FileUtil;
import com.dorlera.util.HostDirectory;
import com.dorlera.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Creates keystore containing trusted certificates for the host application.
 */
public final class HostTrustStoreFactory implements KeyStoreFactory {

	private static final String CFG_NAMESPACE = "vue.hub";

	private static final String KEY_TRUSTSTORE = "TrustStore";
	
	private static final String DEFAULT_STORE_PSWD = "<TRUSTSTORE_PASSWORD>";

	/**
	 * Instantiates trust store factory. Trust store identity (path and type) and
	 * password provided by <code>vue.hub.TrustStore</code> configuration
	 * parameter.
	 */
	public HostTrustStoreFactory() {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return Key store, configured as a trust store.
	 * @throws IOException No trust store configured.
	 */
	@Override
	public KeyStore make() throws IOException, GeneralSecurityException {
		String trustStore = Environment.getCfgParameters(CFG_NAMESPACE).getProperty(KEY_TRUSTSTORE, "");
		// The fields are path, type and password, in that order; the type and password fall back
		// to the given defaults.
		String[] flds = StringUtil.substituteSplit(trustStore, ",", null, KeyStores.DEFAULT_KEY_STORE_TYPE, DEFAULT_STORE_PSWD);
		File tsPath = FileUtil.toAbsolute(new File(flds[0]), HostDirectory.DB.directory());
		// newKeyStoreFromURL takes the password before the type, hence field 2 and then field 1.
		// Load failures arrive as IllegalStateException, not IOException.
		return KeyStores.newKeyStoreFromURL(tsPath.toURI().toURL(), flds[2], flds[1]);
	}
}
