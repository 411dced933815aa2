package com.dorlera.security.permission;

import com.dorlera.security.token.ExpiredTokenException;
import com.dorlera.security.token.IdentityToken;
import com.dorlera.security.token.IdentityTokenInterpreter;
import com.dorlera.security.token.IllegalTokenException;
import com.dorlera.util.Validator;

import java.util.Collection;

/**
 * Implementation of {@link PermissionGuard} that evaluates if the permission specified at construction time is amongst those supplied by the calling
 * client via the {@link NamedPermission#equals(java.lang.Object)}, or {@link NamedPermission#hashCode()} method.
 *
 */
public class NamedPermissionGuard implements PermissionGuard {

    /**
     * Compared by NamedPermission's equals and hashCode, so two distinct instances with equal
     * values satisfy this guard.
     */
    private final NamedPermission requiredPermission;

    /**
     * Constructor
     *
     */
    public NamedPermissionGuard(NamedPermission requiredPermission) {
        Validator.notNull("requiredPermission", requiredPermission);
        this.requiredPermission = requiredPermission;
    }

    /**
     * Evaluates the set of specified user permissions against the required permission referred to by this class.
     *
     * @param userPermissions a set of user permissions associated with the user that wants to access a page.
     *
     * @return {@code true} iff {@code userPermissions} contains an instance comparing equal to this required permission via
     * {@link NamedPermission#equals(java.lang.Object)} and {@link NamedPermission#hashCode()} (as many implementations from the collection classes do that
     * in the {@code Collection#contains} method.
     *
     * @throws NullPointerException if {@code userPermissions} is null
     */
    @Override
    public boolean evaluate(Collection<? extends NamedPermission> userPermissions) {
        // Membership uses whatever contains() the passed collection implements: hashCode plus
        // equals for hash sets, equals alone for lists. A null collection throws
        // NullPointerException.
        return userPermissions.contains(this.requiredPermission);
    }

    /**
     * Same as the version with that accepts a {@code Collection} of permissions instead of a {@link IdentityToken}.
     *
     * @param token the token carrying the user permissions associated with the user that wishes to access the page
     * @param interpreter the implementation of {@link IdentityTokenInterpreter} to be applied in order to evaluate the permissions in the {@link
     * IdentityToken}
     *
     * @throws ExpiredTokenException if the {@code token} has exceeded its lifetime
     * @throws IllegalTokenException if the {@code interpreter} cannot interpret the {@link IdentityToken}
     *
     * @return {@code true} iff the user that presented the {@link IdentityToken} has the required permission
     */
    @Override
    public boolean evaluate(IdentityToken token, IdentityTokenInterpreter interpreter) throws ExpiredTokenException, IllegalTokenException {
        // The decision, including expiry and interpretation failures, rests entirely with the
        // interpreter.
        return interpreter.hasPermission(token, requiredPermission);
    }

    /**
     * Evaluates whether the user holds the required permission for the given client.
     *
     * @param token the token carrying the user permissions associated with the user that wishes to access the page
     * @param interpreter the implementation of {@link IdentityTokenInterpreter} to be applied in order to evaluate the permissions in the {@link
     * IdentityToken}
     * @param clientID client associated with the permission that is required to be held by the user
     * @return {@code true} iff the user that presented the {@link IdentityToken} has the required permission for the given client
     */
    @Override
    public boolean evaluate(IdentityToken token, IdentityTokenInterpreter interpreter, int clientID) throws ExpiredTokenException, IllegalTokenException {
        // clientID is passed through unchanged, and the interpreter decides how it scopes the
        // permission.
        return interpreter.hasPermissionForClient(token, requiredPermission, clientID);
    }

    @Override
    public String toString() {
        // Only the name is shown, which keeps And and Or guard output short, e.g.
        // "OrPermissionGuard{[A, B]}".
        return requiredPermission.getName();
    }
}
