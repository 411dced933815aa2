package com.dorlera.security.permission;

import com.dorlera.security.token.ExpiredTokenException;
import com.dorlera.security.token.IdentityToken;
import com.dorlera.security.token.IdentityTokenInterpreter;
import com.dorlera.security.token.IllegalTokenException;

import java.util.Collection;

/**
 * {@link PermissionGuard} that evaluates if the identity of the caller corresponds to the specified integer-based user ID. This allows for more
 * descriptive semantics in guarding an activity for a particular user.
 *
 */
public class UserGuard implements PermissionGuard {

    /**
     * Any int is accepted, and no range or existence check is made.
     */
    private final int requiredUserID;

    /**
     * Constructor
     * @param uid Unique identifier of a user as recognized by the persistent implementation of the user data.
     */
    public UserGuard(int uid) {
        this.requiredUserID = uid;
    }

    /**
     * Always returns {@code false}, since a simple collection of {@link NamedPermission} doesn't have information about the user.
     */
    @Override
    public boolean evaluate(Collection<? extends NamedPermission> userPermissions) {
        // Inside an AndPermissionGuard this makes the collection-based check always false. Inside
        // an OrPermissionGuard it adds nothing.
        return false;
    }

    @Override
    public boolean evaluate(IdentityToken token, IdentityTokenInterpreter interpreter) throws ExpiredTokenException, IllegalTokenException {
        return interpreter.isUser(token, this.requiredUserID);
    }

    /**
     * Provided for this interface of {@link PermissionGuard}, same functionality as {@link #evaluate(IdentityToken, IdentityTokenInterpreter)}
     */
    @Override
    public boolean evaluate(IdentityToken token, IdentityTokenInterpreter interpreter, int clientID) throws ExpiredTokenException, IllegalTokenException {
        // clientID is ignored, so the result does not depend on the client.
        return interpreter.isUser(token, this.requiredUserID);
    }

    /**
     * @return a {@code String} representing this instance
     */
    @Override
    public String toString() {
        // For example, uid 42 gives "UserGuard{42}".
        return String.format("UserGuard{%d}", this.requiredUserID);
    }
}
