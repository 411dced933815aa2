package com.dorlera.security.token;

import com.dorlera.security.Base64InputStream;
import com.dorlera.security.Base64StringEncoder;
import com.dorlera.security.permission.NamedPermission;
import com.dorlera.security.ssl.KeyStores;
import com.dorlera.util.Date;
import com.dorlera.util.FileUtil;
import com.dorlera.util.Validator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertSelector;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Represents security information signed by a trusted issuer that can be
 * sent to various machines to establish user identity and permissions without
 * requiring further user authentication.
 * 
 * @see IdentityTokenInterpreter
 */
public final class IdentityToken {

	/**
	 * Provides the ability to build a new identity token. 
	 * 
	 * @see IdentityToken
	 */
	public static class Builder {

		private int hostID;
		private final X509Certificate issuerCert;
		private final PrivateKey issuerPrivateKey;
		private long lifeSpanSeconds;
		private boolean lifeSpanUnlimited;
		/**
		 * Permissions are keyed by name alone (see Permission.equals), so adding a permission
		 * whose name is already present keeps the one added first.
		 */
		private Set<Permission> permissions = new HashSet<Permission>();
		private Scope scope;
		private int tokenID;
		private int userID;

		/**
		 * Initializes a new token builder with a signing certificate and
		 * its corresponding private key.
		 * 
		 * @param certificate the certificate to use for signing the token 
		 * @param signingKey the signing key corresponding to
		 *            <code>certificate</code>
		 */
		public Builder(X509Certificate certificate, PrivateKey signingKey) {
			this.issuerCert = certificate;
			this.issuerPrivateKey = signingKey;
		}

		/**
		 * Adds a permission to the list of permissions to include with the
		 * token. 
		 * 
		 * @param permission the permission to be added
		 */
		public Builder addPermission(Permission permission) {
			permissions.add(permission);
			return this;
		}

		/**
		 * Adds a collection of permissions to the list of predefined
		 * permissions to include with the token.
		 * 
		 * @param permissions the permissions to be added
		 */
		public Builder addAllPermissions(Collection<Permission> permissions) {
			this.permissions.addAll(permissions);
			return this;
		}

		/**
		 * Removes all permissions from the builder. 
		 */
		public Builder clearPermissions() {
			permissions.clear();
			return this;
		}

		/**
		 * Creates and returns a new token with the predefined
		 * specification and signing information.
		 */
		public IdentityToken build() {
			State state = new State();
			// With neither setLifeSpan nor setLifeSpanUnlimited called, the life span is 0
			// seconds, so the token expires at build time.
			state.expiration = (lifeSpanUnlimited ?
				Date.HEAT_DEATH : 
				Date.now().add((int) lifeSpanSeconds, Date.SECOND)).getTime();
			state.hostID = hostID;
			// Copied so that permissions added or cleared on the builder after build do not change
			// the token.
			state.permissions = new HashSet<Permission>(permissions);
			// Scope must be set before build, since serialization writes scope.ordinal().
			state.scope = scope;
			state.tokenID = tokenID;
			state.userID = userID;
			// The checked signing exceptions are wrapped, so build reports all of them as
			// TokenRuntimeException.
			try {
				return new IdentityToken(
					state,
					issuerPrivateKey,
					Signature.getInstance(SIGNATURE_ALGORITHM),
					issuerCert);
			} catch (IOException ex) {
				throw new TokenRuntimeException("Unexpected error creating token.", ex);
			} catch (InvalidKeyException ex) {
				throw new TokenRuntimeException("Unexpected error creating token.", ex);
			} catch (SignatureException ex) {
				throw new TokenRuntimeException("Unexpected error creating token.", ex);
			} catch (NoSuchAlgorithmException ex) {
				throw new TokenRuntimeException("Unexpected error creating token.", ex);
			}
		}

		/**
		 * Sets the length of time from issuance time this token is valid.
		 * 
		 * @param lifeSpan the time in <code>units</code> this token is valid
		 * @param units the units of time indicated by <code>lifeSpan</code>
		 */
		public Builder setLifeSpan(int lifeSpan, TimeUnit units) {
			// Stored in seconds, e.g. setLifeSpan(2, TimeUnit.HOURS) gives 7200. This also cancels
			// an earlier setLifeSpanUnlimited, so the last of the two calls wins.
			lifeSpanSeconds = units.toSeconds(lifeSpan);
			lifeSpanUnlimited = false;
			return this;
		}

		/**
		 * Specifies that this token will not have an expiration date.
		 */
		public Builder setLifeSpanUnlimited() {
			lifeSpanUnlimited = true;
			return this;
		}

		/**
		 * Sets the host identifier associated with this token. 
		 * 
		 * @param hostID the host identifier for this token
		 */
		public Builder setHostID(int hostID) {
			this.hostID = hostID;
			return this;
		}

		/**
		 * Sets the scope (global, local) of this token. 
		 * 
		 * @param scope the scope for this token
		 */
		public Builder setScope(Scope scope) {
			this.scope = scope;
			return this;
		}

		/**
		 * Sets the identifier associated with this token. 
		 * 
		 * @param tokenID the identifier for this token
		 */
		public Builder setTokenID(int tokenID) {
			this.tokenID = tokenID;
			return this;
		}

		/**
		 * Sets the user identifier associated with this token. 
		 * 
		 * @param userID the user identifier for this token
		 */
		public Builder setUserID(int userID) {
			this.userID = userID;
			return this;
		}

	}

	/**
	 * Represents a permission for this identity. 
	 */
	public static class Permission {

		private ClientAccessType clientAccessType;
		/**
		 * Read only when the access type is EXCLUSIVE or INCLUSIVE, and must then be non-null for
		 * checks and serialization.
		 */
		private Set<Integer> clientIDs;
		private String name;

		/**
		 * Initializes a permission with a name and no client access restrictions. 
		 */
		public Permission(String name) {
			this(name, ClientAccessType.ALL, null);
		}

		/**
		 * Initializes a permission with a name and client access type identifiers. 
		 */
		public Permission(String name, ClientAccessType clientAccessType, Set<Integer> clientIDs) {
			this.name = name;
			this.clientAccessType = clientAccessType;
			this.clientIDs = clientIDs;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (!(o instanceof Permission)) {
				return false;
			}
			Permission p = (Permission) o;
			// Equality and hash code depend on the name alone, so client restrictions never
			// distinguish two permissions.
			return getName() != null && getName().equals(p.getName());
		}

		@Override
		public int hashCode() {
			return getName() == null ? 0 : getName().hashCode();
		}

		/**
		 * Returns the name associated with this permission. 
		 */
		public String getName() {
			return name;
		}

		/**
		 * A null or ALL access type grants every client; otherwise the client list decides.
		 */
		boolean hasPermissionForClient(int clientID) {
			if (!isRestrictedByClient()) {
				return true;
			}
			switch (clientAccessType) {
			case ALL:
				return true;
			case EXCLUSIVE:
				return !clientIDs.contains(clientID);
			case INCLUSIVE:
				return clientIDs.contains(clientID);
			default:
				return false;
			}
		}

		/**
		 * Indicates true if this permission has client access restrictions,
		 * false otherwise. 
		 */
		public boolean isRestrictedByClient() {
			return clientAccessType != null &&
				clientAccessType != ClientAccessType.ALL;
		}

	}

	/**
	 * The valid scopes for an identity token. 
	 */
	public static enum Scope {

		/**
		 * A token that allows the user to have permissions to all clients.
		 */
		GLOBAL,
		/**
		 * A token that restricts a user to only those clients
		 * the user has explicit permission to use. 
		 */
		LOCAL

	}

	/**
	 * Contains identity token state information. 
	 * 
	 * <p>Newly created instances serialize with format version
	 * "<code>1</code>".</p>
	 */
	private static final class State {

		private long expiration;
		private int hostID;
		private Set<Permission> permissions;
		private Scope scope;
		private int tokenID;
		private int userID;

		private int version = 1;

		private State() {}

		/**
		 * Reads fields in exactly the order toByteArray writes them. Scope and access type are
		 * stored as enum ordinals, so reordering either enum changes how existing tokens decode.
		 */
		private State(byte[] state) {
			try {
				DataInputStream dataIn =
					new DataInputStream(new ByteArrayInputStream(state));
				version = dataIn.readShort();
				tokenID = dataIn.readInt();
				scope = Scope.values()[dataIn.readByte()];
				hostID = dataIn.readInt();
				userID = dataIn.readInt();
				expiration = dataIn.readLong();
				int permissionCount = dataIn.readShort();
				permissions = new HashSet<Permission>();
				for (int permissionNum = 0; permissionNum < permissionCount; permissionNum++) {
					String name = dataIn.readUTF();
					ClientAccessType accessType = ClientAccessType.values()[dataIn.readByte()];
					Permission p;
					// Only permissions other than ALL carry a client list, matching toByteArray.
					if (accessType != ClientAccessType.ALL) {
						Set<Integer> clients = new HashSet<Integer>();
						short listSize = dataIn.readShort();
						for (int i = 0; i < listSize; i++) {
							clients.add(dataIn.readInt());
						}
						p = new Permission(name, accessType, clients);
					} else {
						p = new Permission(name, accessType, null);
					}
					permissions.add(p);
				}
			} catch (IOException ex) {
				throw new TokenRuntimeException("Unexpected error reading token.", ex);
			}
		}

		/**
		 * Layout: short version, int tokenID, byte scope, int hostID, int userID, long expiration,
		 * short permission count, then per permission a UTF name, a byte access type and, unless
		 * ALL, a short count followed by int client IDs. With no permissions this is 2+4+1+4+4+8+2
		 * = 25 bytes.
		 */
		public byte[] toByteArray() {
			ByteArrayOutputStream out;
			try {
				out = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(out);
				dataOut.writeShort(version);
				dataOut.writeInt(tokenID);
				dataOut.writeByte(scope.ordinal());
				dataOut.writeInt(hostID);
				dataOut.writeInt(userID);
				dataOut.writeLong(expiration);
				// Counts are read back with the signed readShort, so they must stay at or below
				// 32767.
				dataOut.writeShort(permissions.size());
				for (Permission permission : permissions) {
					dataOut.writeUTF(permission.getName());
					dataOut.writeByte(permission.clientAccessType.ordinal());
					if (permission.clientAccessType != ClientAccessType.ALL) {
						dataOut.writeShort(permission.clientIDs.size());
						for (Integer clientID : permission.clientIDs) {
							dataOut.writeInt(clientID);
						}
					}
				}
				dataOut.close();
			} catch (IOException ex) {
				throw new TokenRuntimeException("Unexpected error writing token", ex);
			}
			return out.toByteArray();
		}

	}

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private final String algorithm;
	private final X509Certificate certificate;
	/**
	 * The exact bytes the signature covers.
	 */
	private final byte[] content;
	/**
	 * Holds the decoded input when built from a string and is null when built by Builder.
	 */
	private final byte[] originalToken;
	private final byte[] signature;

	/**
	 * Initializes an identity from a previously created identity represented
	 * as a base 64 encoded string.
	 * 
	 * @param base64EncodedString the previously base 64 encoded identity token
	 */
	public IdentityToken(String base64EncodedString) {
		// Decodes the layout toByteArray writes: UTF algorithm name, short signature length and
		// signature, short certificate length and encoded certificate, then all remaining bytes as
		// content. Neither signature nor expiry is checked here; callers use verify or an
		// interpreter.
		Validator.notNull("base64EncodedString", base64EncodedString);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteArrayInputStream bais = new ByteArrayInputStream(base64EncodedString.getBytes());
			Base64InputStream b64 = new Base64InputStream(bais);
			FileUtil.transferStream(b64, baos);
			this.originalToken = baos.toByteArray();
			ByteArrayInputStream tokenStream = new ByteArrayInputStream(this.originalToken);
			DataInputStream dataIn = new DataInputStream(tokenStream);
			algorithm = dataIn.readUTF();
			short signatureLen = dataIn.readShort();
			signature = new byte[signatureLen];
			dataIn.readFully(signature);
			short certLen = dataIn.readShort();
			byte[] encodedCert = new byte[certLen];
			dataIn.read(encodedCert);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			certificate = (X509Certificate)
				cf.generateCertificate(new ByteArrayInputStream(encodedCert));
			ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
			// Content runs to the end of the stream, so it must stay last in the layout.
			FileUtil.transferStream(tokenStream, contentBytes);
			content = contentBytes.toByteArray();
		} catch (CertificateException ex) {
			throw new TokenRuntimeException("Unexpected error reading token.", ex);
		} catch (IOException ex) {
			throw new TokenRuntimeException("Unexpected error reading token.", ex);
		}
	}

	private IdentityToken(State state, PrivateKey signingKey, Signature signingEngine, X509Certificate certificate)
			throws IOException,
				InvalidKeyException,
				SignatureException {
		// The signature covers exactly these bytes, and getters later re-parse them, so accessors
		// report what was signed.
		this.content = state.toByteArray();
		signingEngine.initSign(signingKey);
		signingEngine.update(content.clone());
		this.signature = signingEngine.sign().clone();
		// The algorithm name is taken from the engine and written into the token, so verify uses
		// the same algorithm.
		this.algorithm = signingEngine.getAlgorithm();
		this.certificate = certificate;
		this.originalToken = null;
	}

	/**
	 * Matches by name only and returns null when no permission has that name.
	 */
	private Permission findPermission(NamedPermission permission) {
		State state = getState();
		for (Permission p : state.permissions) {
			if (permission.getName().equals(p.getName())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Returns the expiration date for this identity or {@link Date#HEAT_DEATH} 
	 * if the expiration date is set for an unlimited number of seconds. 
	 */
	public Date getExpirationDate() {
		return new Date(getState().expiration);
	}

	/**
	 * Returns a per host identifier for this identity token. The host
	 * identifier is binary when serialized (see
	 * {@link IdentityToken#toByteArray()}). 
	 */
	public int getHostID() {
		return getState().hostID;
	}

	/**
	 * Returns the scope for this identity token. The scope is binary when
	 * serialized (see {@link IdentityToken#toByteArray()}). 
	 */
	public Scope getScope() {
		return getState().scope;
	}

	/**
	 * Parses content on every call; nothing decoded is cached, so each getter performs a full
	 * decode.
	 */
	private State getState() {
		return new State(content);
	}

	/**
	 * Returns an identifier for this identity token. The token identifier is
	 * binary when serialized (see {@link IdentityToken#toByteArray()}). 
	 */
	public int getTokenID() {
		return getState().tokenID;
	}

	/**
	 * Returns the user identifier for this identity token. The user identifier is
	 * binary when serialized (see {@link IdentityToken#toByteArray()}). 
	 */
	public int getUserID() {
		return getState().userID;
	}

	/**
	 * Indicates true if the specified permission has been granted by this 
	 * identity token. 
	 * 
	 * @param namedPermission the permission to check.
	 */
	public boolean hasPermission(NamedPermission namedPermission) {
		Validator.notNull("namedPermission", namedPermission);
		Permission permission = findPermission(namedPermission);
		if (permission == null) {
			return false;
		} else {
			if (permission.isRestrictedByClient()) {
				// The default 'hasPermission' semantics is to not use the permission if
				// it's client restricted.
				throw new TokenRuntimeException(
					"Requested permission (" + namedPermission + ") is client restricted, " +
					"but no client was specified");
			}
			return true;
		}
	}

	/**
	 * Indicates true if the specified permission has been granted for the
	 * specified client by this identity token.
	 * 
	 * @param namedPermission the permission to check for
	 * @param clientID the identifier of the client to check permission for
	 */
	public boolean hasPermissionForClient(NamedPermission namedPermission, int clientID) {
		Validator.notNull("namedPermission", namedPermission);
		Permission permission = findPermission(namedPermission);
		return permission != null && permission.hasPermissionForClient(clientID);
	}

	/**
	 * Indicates true if the current time is past this identity's
	 * expiration time. 
	 */
	public boolean isExpired() {
		// Only a time strictly after the expiration counts as expired; at the exact expiration the
		// token is still valid.
		return Date.now().getTime() > getState().expiration;
	}

	/**
	 * Encodes the same bytes the string constructor decodes.
	 */
	public String toBase64Encoded() {
		try {
			StringBuilder builder = new StringBuilder();
			Base64StringEncoder encoder = new Base64StringEncoder(builder, false);
			encoder.encode(toByteArray());
			encoder.flush();
			return builder.toString();
		} catch (IOException ex) {
			throw new TokenRuntimeException("Unexpected error encoding token.", ex);
		}
	}

	/**
	 * Converts a security token into a standard byte format. 
	 */
	private byte[] toByteArray() {
		// Returning the received bytes skips re-encoding the certificate, so a token read from a
		// string encodes back to the same bytes.
		if (originalToken != null) {
			return originalToken;
		} else {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream	dataOut = new DataOutputStream(bytes);
			try {
				dataOut.writeUTF(algorithm);
				dataOut.writeShort(signature.length);
				dataOut.write(signature);
				byte[] encodedCert = certificate.getEncoded();
				dataOut.writeShort(encodedCert.length);
				dataOut.write(encodedCert);
				dataOut.write(content);
				dataOut.close();
				return bytes.toByteArray();
			} catch (IOException ex) {
				throw new TokenRuntimeException("Unexpected error writing token.", ex);
			} catch (CertificateEncodingException ex) {
				throw new TokenRuntimeException("Unexpected error writing token.", ex);
			}
		}
	}

	/**
	 * Indicates true if this identity token was signed by the entity associated
	 * with the specified <code>certSelector</code> and that entity's
	 * certificate path is trusted by <code>trustStore</code>. 
	 * 
	 * @param certSelector the selector used to choose an appropriate verifier
	 *            certificate
	 * @param trustStore the key store containing the set of trust
	 *            certificates used by token issuance and usage parties
	 * @return boolean indicating the veracity of this token
	 */
	public boolean verify(CertSelector certSelector, KeyStore trustStore) {
		Validator.notNull("certSelector", certSelector);
		// Checks run in order: certificate selector, trust path, then signature. The first two
		// return false rather than throw. Expiry is not checked here.
		if (certSelector.match(certificate)) {
			if (!KeyStores.validateX509CertificatePath(certificate, trustStore)) {
				return false;
			}
			try {
				// Uses the algorithm name carried in the token.
				Signature verificationEngine = Signature.getInstance(algorithm);
				verificationEngine.initVerify(certificate.getPublicKey());
				verificationEngine.update(content.clone());
				return verificationEngine.verify(signature.clone());
			} catch (NoSuchAlgorithmException ex) {
				throw new TokenRuntimeException("Unexpected error verifying token signature", ex);
			} catch (InvalidKeyException ex) {
				throw new TokenRuntimeException("Unexpected error verifying token signature", ex);
			} catch (SignatureException ex) {
				throw new TokenRuntimeException("Unexpected error verifying token signature", ex);
			}
		} else {
			return false;
		}
	}

}
