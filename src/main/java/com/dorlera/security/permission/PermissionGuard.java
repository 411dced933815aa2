package com.dorlera.security.permission;

import com.dorlera.security.token.ExpiredTokenException;
import com.dorlera.security.token.IdentityToken;
import com.dorlera.security.token.IdentityTokenInterpreter;
import com.dorlera.security.token.IllegalTokenException;

import java.util.Collection;

/**
 * Evaluates whether a user's {@link NamedPermission}s, or the permissions carried by an {@link IdentityToken}, entitle the user to access a guarded
 * resource.
 */
public interface PermissionGuard {

    /**
     * Evaluates the set of specified user permissions against the implementation of this interface
     * @param userPermissions a set of user permissions associated with the user that want to access a page
     * @return {@code true} if the set of user permissions are valid for access to a page with the implementation of this interface
     */
    boolean evaluate(Collection<? extends NamedPermission> userPermissions);

    /**
     * Evaluates permissions associated with the {@link IdentityToken} and requesting user against the implementation of this interface.
     * @param token the token carrying the user permissions associated with the user that wishes to access the page
     * @param interpreter the implementation of {@link IdentityTokenInterpreter} to be applied in order to evaluate the permissions in the {@link IdentityToken}
     * @throws ExpiredTokenException if the {@code token} has exceeded its lifetime
     * @throws IllegalTokenException if the {@code interpreter} cannot interpret the {@link IdentityToken}
     * @return {@code true} if the permissions associated with the {@code token} are valid for the page protected by the implementation
     */
    boolean evaluate(IdentityToken token, IdentityTokenInterpreter interpreter) throws ExpiredTokenException, IllegalTokenException;

    /**
     * Evaluates permissions associated with the {@link IdentityToken} and requesting user against the implementation of this interface.
     * @param token the token carrying the user permissions associated with the user that wishes to access the page
     * @param interpreter the implementation of {@link IdentityTokenInterpreter} to be applied in order to evaluate the permissions in the {@link IdentityToken}
     * @param clientID client associated with the permission that is required to be held by the user
     * @throws ExpiredTokenException if the {@code token} has exceeded its lifetime
     * @throws IllegalTokenException if the {@code interpreter} cannot interpret the {@link IdentityToken}
     * @return {@code true} if the permissions associated with the {@code token} and {@code clientID} are valid for the page protected by the implementation
     */
    boolean evaluate(IdentityToken token, IdentityTokenInterpreter interpreter, int clientID) throws ExpiredTokenException, IllegalTokenException;


}
