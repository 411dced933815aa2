package com.dorlera.security.ssl;

import com.dorlera.util.CollectionsUtil;
import com.dorlera.util.Environment;
import com.dorlera.util.FileUtil;
import com.dorlera.util.StringUtil;
import com.dorlera.util.Validator;
import com.dorlera.util.log.LogMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Utility class for easy creation and manipulation of {@link KeyStore} objects.
 */
public final class KeyStores {

	private static final Logger LOG = Logger.getLogger(KeyStores.class);

	/**
	 * The alias for this host identity, stored in its private key store.
	 */
	public static final String HUB_IDENTITY_ALIAS = "vuehubclient";
	
	/**
	 * Default key store type.
	 */
	public static final String DEFAULT_KEY_STORE_TYPE = "pkcs12";
	
	private static final String PROPERTY_JAVA_HOME = "java.home";

	private static final String PROPERTY_TRUST = "javax.net.ssl.trustStore";

	private static final String PROPERTY_TRUST_PSWD = "javax.net.ssl.trustStorePassword";

	private static final String PROPERTY_TRUST_TYPE = "javax.net.ssl.trustStoreType";
	
	/** Revocation checking is enabled when the vue.vts.security.revoked system property is set. */
	private static final boolean REVOCATION_ENABLED = System.getProperty("vue.vts.security.revoked") != null;
	
	private static final String CFG_PATH = "path";
	
	private static final String CFG_PASSWORD = "password";
	
	private static final String CFG_TYPE = "type";

	/* The path builder takes its signatures from "BC". */
	static {
		// The provider is registered only when absent, so the JVM keeps a single BC instance.
		// setSigProvider in validateX509CertificatePath needs it registered.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Utility classes are non-instantiable.
	 */
	private KeyStores() {
		throw new AssertionError("Instantiation not permitted.");
	}

	/**
	 * Constructs key store instance using configured properties.
	 * @param cfg Configuration parameter set.
	 * @return Key store instance; may be null.
	 * @throws IllegalArgumentException Invalid configuration values.
	 */
	private static KeyStore configuredKeyStore(Properties cfg) {
		// An empty set means nothing is configured and yields null, while a non-empty set without
		// a path is an error. A missing type falls back to pkcs12.
		if (cfg.isEmpty()) {
			return null;
		}
		String path = cfg.getProperty(CFG_PATH);
		if (StringUtil.isEmpty(path)) {
			throw new IllegalArgumentException("No store path.");
		}
		return KeyStores.newKeyStoreFromFile(new File(path), cfg.getProperty(CFG_PASSWORD), cfg.getProperty(CFG_TYPE));
	}

	/**
	 * Utility to extract a private key entry from a formatted key store using 
	 * a provided password. 
	 * @param src Prepared source key store.
	 * @param key The password key.
	 * @return Extracted entry; may be null if no valid entry was located.
	 * @throws GeneralSecurityException Security access exception.
	 */
	public static KeyStore.PrivateKeyEntry entryForPassword(KeyStore src, String key) throws GeneralSecurityException {
		Validator.notNull("src", src);
		// A null key becomes a protection with a null password.
		KeyStore.PasswordProtection pswd = new KeyStore.PasswordProtection(key == null ? null : key.toCharArray());
		KeyStore.PrivateKeyEntry target = null;
		// Every alias is tried, and the last private key entry that the password unlocks wins, not
		// the first. Other entry kinds and entries the password cannot unlock are skipped, so the
		// result is null when none qualifies.
		for (String alias : CollectionsUtil.asIterable(src.aliases())) {
			try {
				KeyStore.Entry entry = src.getEntry(alias, pswd);
				if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
					continue;
				}
				target = (KeyStore.PrivateKeyEntry)entry;
			} catch (UnrecoverableKeyException ex) {
				/* Might be legal for a "clean" entry. */
			} catch (UnsupportedOperationException ex) {
				/* Might be legal for a "clean" entry. */
			}
		}
		return target;
	}

	private static CertStore makeTrustAnchorCertStore(KeyStore trustStore) throws GeneralSecurityException {
		Collection<Certificate> trustAnchors = new ArrayList<>();
		Enumeration<String> aliases = trustStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// Every entry must be a trusted certificate entry. Any other kind makes this throw
			// instead of being skipped.
			KeyStore.TrustedCertificateEntry entry = (KeyStore.TrustedCertificateEntry)trustStore.getEntry(alias, null);
			trustAnchors.add(entry.getTrustedCertificate());
		}
		// This exposes the anchor certificates to the path builder as a searchable store as well.
		return CertStore.getInstance("Collection", new CollectionCertStoreParameters(trustAnchors));
	}
	
	/**
	 * Returns default trust store for this JVM.
	 * @return Trust store instance or {@link #newEmptyKeyStore} if source could
	 * not be determined..
	 * @throws IllegalStateException Variable has an invalid value, 
	 * keystore could not be loaded or no JCE provider.
	 */
	public static KeyStore newDefaultTrustStore() {
		// An explicitly set trust store property takes precedence. Otherwise jssecacerts and then
		// cacerts under java.home are used, and an empty store is returned when neither exists.
		String loc = System.getProperty(PROPERTY_TRUST);
		File path;
		String password;
		String type;
		if (StringUtil.isEmpty(loc)) {
			/* Use Sun Java conventions. */
			String javaHome = System.getProperty(PROPERTY_JAVA_HOME);
			File f = new File(javaHome, "lib/security/jssecacerts");
			if (!f.exists()) {
				f = new File(javaHome, "lib/security/cacerts");
				if (!f.exists()) {
					return newEmptyKeyStore();
				}
			}
			path = f;
			// With a null password the JKS data loads without its integrity being checked.
			password = null;
			type = "JKS";
		} else {
			path = new File(loc);
			// An explicitly set but unreadable path is an error rather than a reason to fall back
			// to the JVM defaults.
			if (!path.isFile() || !path.canRead()) {
				throw new IllegalStateException(String.format("Value of %s not a readable file: \"%s\".", PROPERTY_TRUST, path));
			}
			password = System.getProperty(PROPERTY_TRUST_PSWD);
			// The type may be null here, which loads as pkcs12, not JKS.
			type = System.getProperty(PROPERTY_TRUST_TYPE);
		}
		try {
			return newKeyStoreFromURL(path.toURI().toURL(), password, type);
		} catch (MalformedURLException ex) {
			throw new IllegalStateException("Failed to load trust store.", ex);
		}
	}

	/**
	 * Returns empty key store instance.
	 * @return New, empty instance.
	 * @throws IllegalStateException No provider for requested type.
	 */
	public static KeyStore newEmptyKeyStore() {
		try {
			KeyStore ks = KeyStore.getInstance(DEFAULT_KEY_STORE_TYPE);
			// Loading with null data initializes an empty store. Without this step, later
			// operations on the store throw KeyStoreException.
			ks.load(null, null);
			return ks;
		} catch (GeneralSecurityException | IOException ex) {
			throw new IllegalStateException(String.format("No provider for type \"%s\".", DEFAULT_KEY_STORE_TYPE), ex);
		}
	}

	/**
	 * Returns standard key manager for key store.
	 * @param ks Key store instance.
	 * @param password Store password; may be null
	 * @return Configured instance.
	 * @throws IllegalArgumentException Null <code>ks</code> argument.
	 * @throws IllegalStateException Failed to create key manager factory.
	 */
	public static KeyManagerFactory newKeyManagerFactory(KeyStore ks, String password) {
		Validator.notNull("ks", ks);
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password recovers every private key, so all keys must share the store
			// password.
			kmf.init(ks, password == null ? null : password.toCharArray());
			return kmf;
		} catch (GeneralSecurityException ex) {
			/* Unsupported algorithm, unreadable keys, etc. */
			throw new IllegalStateException("Failed to create key manager factory.", ex);
		}
	}

	/**
	 * Returns standard key manager using configured parameters for the named
	 * registry.
	 * @param namespace Registry base, eg., "vui.Hypertext".
	 * @return Configured instance; will be null if no key store configured.
	 * @throws IllegalArgumentException Null namespace.
	 * @throws IllegalStateException Invalid parameters.
	 */
	public static KeyManagerFactory newKeyManagerFactoryFromConfiguration(String namespace) {
		Validator.notNull("namespace", namespace);
		Properties cfg = storeProperties(namespace, StoreRole.KEY_STORE);
		// The store password is reused as the key password.
		return cfg.isEmpty() ? null : newKeyManagerFactory(configuredKeyStore(cfg), cfg.getProperty(CFG_PASSWORD));
	}

	/**
	 * Returns key store, configured by parameters in the standard registry.
	 * @param namespace Registry base, eg., "vui.Hypertext".
	 * @return Configured instance; may be null if no configuration values
	 * exist for the provided namespace.
	 * @throws IllegalArgumentException Null namespace.
	 * @throws IllegalStateException Invalid parameter values.
	 */
	public static KeyStore newKeyStoreFromConfiguration(String namespace) {
		Validator.notNull("namespace", namespace);
		Properties cfg = storeProperties(namespace, StoreRole.KEY_STORE);
		return configuredKeyStore(cfg);
	}
	
	/**
	 * Returns key store loaded from source path.
	 * @param path Source path to keystore data.
	 * @param password The keystore password.
	 * @param type Store type; if null then
	 * {@link #DEFAULT_KEY_STORE_TYPE} used.
	 * @return New, populated instance.
	 * @throws IllegalArgumentException Null path argument.
	 * @throws IllegalStateException Failed key store load.
	 */
	public static KeyStore newKeyStoreFromFile(File path, String password, String type) {
		Validator.notNull("path", path);
		try {
			return newKeyStoreFromURL(path.toURI().toURL(), password, type);
		} catch (MalformedURLException ex) {
			/* Not possible if 'path' argument is a validated File object. */
			LOG.error(new LogMessage(String.format("Failed to convert path to valid URI: \"%s\".", path), ex));
			// The cause is logged here and not attached to the thrown exception.
			throw new IllegalStateException(String.format("Unusable path: \"%s\".", path));
		}
	}

	/**
	 * Convenience wrapper around {@link #configuredKeyStore(java.util.Properties)}.
	 * @param p Store configuration properties (path, password, type).
	 * @return Key store instance; null if <code>p</code> is empty.
	 * @throws IllegalArgumentException Null <code>p</code> argument.
	 * @throws IllegalStateException Failed to create key store.
	 */
	public static KeyStore newKeyStoreFromProperties(Properties p) {
		Validator.notNull("p", p);
		return KeyStores.configuredKeyStore(p);
	}

	/**
	 * Returns key store loaded from source URL.
	 * @param url Source URL.
	 * @param password The keystore password.
	 * @param type Store type; if null then
	 * {@link #DEFAULT_KEY_STORE_TYPE} used.
	 * @return New, populated instance.
	 * @throws IllegalArgumentException Null url argument.
	 * @throws IllegalStateException The keystore could not be loaded; probably
	 * because either the password was wrong or the data was defective.
	 */
	public static KeyStore newKeyStoreFromURL(URL url, String password, String type) {
		Validator.notNull("url", url);
		// A null type means pkcs12.
		String kst = type == null ? DEFAULT_KEY_STORE_TYPE : type;
		KeyStore ks;
		InputStream is;
		try {
			ks = KeyStore.getInstance(kst);
			is = null;
		} catch (KeyStoreException ex) {
			throw new IllegalStateException(String.format("No provider for type \"%s\".", kst));
		}
		try {
			is = url.openStream();
			// Every failure, including a wrong password, defective data or an unreachable URL,
			// becomes IllegalStateException.
			ks.load(is, password == null ? null : password.toCharArray());
		} catch (Exception ex) {
			throw new IllegalStateException("Failed to load key store.", ex);
		} finally {
			FileUtil.closeQuietly(is);
		}
		return ks;
	}

	/**
	 * Returns standard trust store manager for key store.
	 * @param ks Key store instance.
	 * @return Configured instance.
	 * @throws IllegalArgumentException Null <code>ks</code> argument.
	 * @throws IllegalStateException Failed to create trust manager factory.
	 */
	public static TrustManagerFactory newTrustManagerFactory(KeyStore ks) {
		Validator.notNull("ks", ks);
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Only trusted certificate entries in the store act as anchors.
			tmf.init(ks);
			return tmf;
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException("Failed to create trust store factory.", ex);
		}
	}

	/**
	 * Returns key store configured as a trust store.
	 * @param namespace Registry base, eg., "vui.Hypertext".
	 * @return Configured instance; may be null if no configuration values
	 * exist for the provided namespace.
	 * @throws IllegalArgumentException Null namespace.
	 * @throws IllegalStateException Invalid parameter values.
	 */
	public static KeyStore newTrustStoreFromConfiguration(String namespace) {
		Validator.notNull("namespace", namespace);
		Properties cfg = storeProperties(namespace, StoreRole.TRUST_STORE);
		return KeyStores.configuredKeyStore(cfg);
	}

	private static Properties storeProperties(String namespace, StoreRole role) {
		try {
			// The role qualifier is appended unless the namespace already has it. For example,
			// "vui.Hypertext" is read as "vui.Hypertext.keystore" or "vui.Hypertext.truststore".
			return Environment.getCfgParameters(role.qualified(namespace));
		} catch (IOException ex) {
			throw new IllegalStateException("Failed to load configured store.", ex);
		}
	}
	
	/**
	 * Validates given certificate on trust of supplied keystore
	 * @param target Certificate to be validated.
	 * @param trustStore Trusted root certificates for the validation.
	 * @return Indicates whether certificate validated.
	 * @throws IllegalStateException Failed to construct path.
	 */
	public static boolean validateX509CertificatePath(X509Certificate target, KeyStore trustStore) {
		final CertPathBuilder pathBuilder;
		try {
			pathBuilder = CertPathBuilder.getInstance("PKIX");
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException("Failed to create path builder algorithm.", ex);
		}
		final PKIXBuilderParameters builderParameters;
		try {
			X509CertSelector certificateSelector = new X509CertSelector();
			certificateSelector.setCertificate(target);
			// A trust store with no trusted certificate entries fails here, which gives
			// IllegalStateException rather than false.
			builderParameters = new PKIXBuilderParameters(trustStore, certificateSelector);
			builderParameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters()));
			builderParameters.addCertStore(makeTrustAnchorCertStore(trustStore));
			builderParameters.setRevocationEnabled(REVOCATION_ENABLED);
			// This relies on the BC provider registered in the static block.
			builderParameters.setSigProvider(BouncyCastleProvider.PROVIDER_NAME);
		} catch (GeneralSecurityException ex) {
			/* At this point, the keystore should be ready. */
			throw new IllegalStateException("Failed to configure path builder.", ex);
		}
		try {
			CertPathBuilderResult result = pathBuilder.build(builderParameters);
			if (result == null || result.getCertPath() == null) {
				return false;
			}
			return true;
		} catch (CertPathBuilderException ex) {
			// Failing to find a path means the certificate is untrusted and returns false. Any
			// other security error is thrown.
			return false;
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException("Unexpected error build certificate path", ex);
		}
	}

	private enum StoreRole {

		KEY_STORE(".keystore"),
		TRUST_STORE(".truststore");

		private final String qualifier;

		StoreRole(String q) {
			this.qualifier = q;
		}

		/* Appends the qualifier unless the namespace already contains it as a segment. */
		String qualified(String namespace) {
			// "a.keystore" and "a.keystore.x" are kept as given, while "a.keystorex" becomes
			// "a.keystorex.keystore". The match requires ".keystore" followed either by the end or
			// by a dot segment.
			return namespace.matches(".*" + Pattern.quote(qualifier) + "(\\..+)?$") ? namespace : namespace + qualifier;
		}

		String qualifier() {
			return qualifier;
		}
	}
}
