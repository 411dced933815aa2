package com.dorlera.security;

import com.dorlera.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * Digests a string with SHA-256 after adding salts picked from the input's own first and last
 * characters, then encodes the digest as Base64.
 */
public final class SecureHash implements Hash {

	private static final Logger LOG = Logger.getLogger(SecureHash.class);

	/**
	 * The appended salt is sails[last char % 28]. Adding, removing or reordering entries changes
	 * the hash of every non-empty input.
	 */
	private static final String[] sails = { "Flying jib", "Outer jib", "Inner jib", "Fore topmast staysail", "Fore course",
		"Fore lower topsail", "Fore upper topsail", "Fore upper topgallant sail", "Fore royal", "Main royal staysail",
		"Main topgallant staysail", "Main topmast staysail", "Main course", "Main lower topsail", "Main upper topsail",
		"Main lower topgallant sail", "Main upper topgallant sail", "Main royal", "Mizzen royal staysail",
		"Mizzen topgallant staysail", "Mizzen topmast staysail", "Main spencer", "Crossjack, mizzen course",
		"Mizzen lower topsail", "Mizzen upper topsail", "Mizzen lower topgallant sail", "Mizzen upper topgallant", "Spanker" };

	/**
	 * The prefix salt is wsSalts[first char % 7]. Changing this array changes every stored hash,
	 * just as changing sails does.
	 */
	private static final String[] wsSalts = { "NaCl", "KNO3", "(NH4)2SO4", "Na2S", "(NH4)2CO3", "Cu(NO3)2", "Fe(NO3)2" };

	/**
	 * Debug entry point that prints the hash of each sail name.
	 */
	public static void main(String[] args) {
		SecureHash hasher = new SecureHash();
		for (String s : sails) {
			System.out.println(hasher.hash(s));
		}
	}

	// Program to Base64 encode an array of bytes.
	private static String toBase64(byte[] ba) {
		// baos is read only after the finally block has closed b64os. On IOException the failure
		// is only logged at debug level, and whatever was written so far is returned.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Base64OutputStream b64os = new Base64OutputStream(baos, false);
		try {
			b64os.write(ba);
		} catch (IOException ex) {
			LOG.debug(ex);
		} finally {
			FileUtil.closeQuietly(b64os);
		}
		return baos.toString();
	}

	public SecureHash() {
	}

	/**
	 * Create a crypto-secure digest of a string, using SHA-256, encoded to Base64
	 */
	@Override
	public String hash(String str) {
		if (str == null) {
			throw new IllegalArgumentException("No input string.");
		}
		// salt chosen by the first and last characters of the input
		String saltedText = str.isEmpty() ? str : wsSalts[str.charAt(0) % wsSalts.length] + '.' + str + sails[str.charAt(str.length() - 1) % sails.length];
		try {
			// Every Java platform must provide SHA-256 and UTF-8, so neither catch below is
			// expected to run.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(saltedText.getBytes("UTF-8"));
			return toBase64(digest);
		} catch (NoSuchAlgorithmException ex) {
			throw new UnsupportedOperationException("No such algorithm: " + ex.getMessage());
		} catch (UnsupportedEncodingException ex) {
			// What a pathological case - UTF-8 really ought to work!
			throw new UnsupportedOperationException("Unsupported encoding: " + ex.getMessage());
		}

	}

	// a 32-byte SHA-256 digest encodes to 44 Base64 characters including padding
	@Override
	public int hashLength() {
		return 44;
	}
}
