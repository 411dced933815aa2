package com.dorlera.security.ssl;

import com.dorlera.security.HostCredentials;
import com.dorlera.security.KeyStoreDataException;
import com.dorlera.security.KeyStoreFactory;
import com.dorlera.util.Environment;
import com.dorlera.util.FileUtil;
import com.dorlera.util.HostDirectory;
import com.dorlera.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Utility class for creating keystore with private key identity for a host.
 */
public final class HostKeyStoreFactory implements KeyStoreFactory {

	private static final String CFG_NAMESPACE = "vue.hub";

	private static final String KEY_IDENTITY = "Identity";

	private final HostCredentials hc;

	/**
	 * Instantiates host key store factory. Private key credentials provided by
	 * {@link HostCredentials#getPassword()}. Private key identity (keystore
	 * path, type) provided by <code>vue.hub.Identity</code> configuration
	 * parameter.
	 */
	public HostKeyStoreFactory() {
		this.hc = null;
	}

	/**
	 * Instantiates host key store factory. Private key credentials provided by
	 * {@link HostCredentials#getPassword()}. Private key identity (keystore
	 * path, type) provided by <code>vue.hub.Identity</code> configuration
	 * parameter.
	 * 
	 * @param hc Host credentials reference.
	 */
	public HostKeyStoreFactory(HostCredentials hc) {
		this.hc = hc;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return Key store holding configured private key entry.
	 * @throws IOException No host identity configured.
	 * @throws KeyStoreDataException Failed to load keystore data.
	 */
	@Override
	public KeyStore make() throws IOException, GeneralSecurityException {
		// A null reference, as left by the no-argument constructor, means new default credentials
		// are made on each call.
		final HostCredentials credentials = hc == null ? new HostCredentials() : hc;
		String identity = Environment.getCfgParameters(CFG_NAMESPACE).getProperty(KEY_IDENTITY, "");
		// The configured value is split on commas as path,type, with DEFAULT_KEY_STORE_TYPE given
		// as the fallback for the type field.
		String[] flds = StringUtil.substituteSplit(identity, ",", null, KeyStores.DEFAULT_KEY_STORE_TYPE);
		// Only the path is mandatory; an unset parameter becomes "" and is rejected here.
		if (StringUtil.isEmpty(flds[0])) {
			throw new IOException("Host identity not configured.");
		}
		// The path is resolved against the host DB directory.
		File ksPath = FileUtil.toAbsolute(new File(flds[0]), HostDirectory.DB.directory());
		String type = flds[1];
		InputStream is = null;
		KeyStore ks;
		try {
			is = new FileInputStream(ksPath);
			ks = KeyStore.getInstance(type);
			ks.load(is, credentials.getPassword().toCharArray());
		} catch (IOException ex) {
			throw new KeyStoreDataException(String.format("Failed to load data from \"%s\".", ksPath), ex);
		} finally {
			// This runs even when opening failed, in which case the stream is still null.
			FileUtil.closeQuietly(is);
		}
		return ks;
	}
}
