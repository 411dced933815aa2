package com.dorlera.security.token;

import com.dorlera.security.permission.NamedPermission;

/**
 * Reads permissions and user identity from identity tokens. Each query method declares the same
 * exceptions as validate, so an expired token or one that fails verification is reported by
 * exception, not by a false result.
 */
public interface IdentityTokenInterpreter {

	/**
	 * Determines if the specified identity token grants the requested
	 * permission. 
	 * 
	 * @param token the identity token to verify permission with
	 * @param permission the permission to check for
	 * @throws ExpiredTokenException if <code>token</code> has expired.
	 * @throws IllegalTokenException if token verification failed for
	 *             <code>token</code>.
	 */
	public boolean hasPermission(IdentityToken token, NamedPermission permission) throws ExpiredTokenException, IllegalTokenException;

	/**
	 * Determines if the specified identity token grants the requested
	 * permission to the specified client.
	 * 
	 * @param token the identity token to verify permission with
	 * @param permission the permission to check for
	 * @param clientID the identifier of the client to check permission for
	 * @throws ExpiredTokenException if <code>token</code> has expired.
	 * @throws IllegalTokenException if token validation failed for
	 *             <code>token</code>.
	 */
	public boolean hasPermissionForClient(IdentityToken token, NamedPermission permission, int clientID) throws ExpiredTokenException, IllegalTokenException;

	/**
	 * Determines if the specified identity token is from the specified user
	 * ID. 
	 * 
	 * @param token the identity token to verify user ID against
	 * @param uid the user ID to verify
	 * @throws ExpiredTokenException if <code>token</code> has expired.
	 * @throws IllegalTokenException if token validation failed for
	 *             <code>token</code>.
	 */
	public boolean isUser(IdentityToken token, int uid) throws ExpiredTokenException, IllegalTokenException;

	/**
	 * Validates the specified security identity token and returns the token if
	 * it is valid, throws an exception otherwise. 
	 */
	public IdentityToken validate(IdentityToken token) throws ExpiredTokenException, IllegalTokenException;

}
