package com.dorlera.security.token;

/**
 * The types of client access possible through client inclusion or exclusion.
 * These are used along with a permission string to allow or deny access of 
 * particular permissions to particular clients. <code>null</code> is 
 * essentially shorthand for {@link #ALL}.
 * 
 * @see IdentityToken
 */
public enum ClientAccessType {
	/**
	 * Grants permission to all clients.
	 */
	ALL,
	/**
	 * Grants permission to all clients except the ones specified by
	 * the client IDs included in a set on the permission object.
	 */
	EXCLUSIVE,
	/**
	 * Grants permission to only the clients specified by the client IDs
	 * included in a set on the permission object.
	 */
	INCLUSIVE
}
