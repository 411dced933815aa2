package com.dorlera.security.permission;

import com.dorlera.security.token.ExpiredTokenException;
import com.dorlera.security.token.IdentityToken;
import com.dorlera.security.token.IdentityTokenInterpreter;
import com.dorlera.security.token.IllegalTokenException;
import com.dorlera.util.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Aggregate {@link PermissionGuard} that implements an or-like operation on child guards (any true {@code PermissionGuard} result stops evaluation and
 * returns true, false is only returned if all children guards return false).
 *
 * Use with {@link AndPermissionGuard} if you want boolean expressions of permissions, such as "HasPermission(A) && (HasPermission(B) || HasPermission(C).
 * This class does not allow that type of expression, but it can be used with an {@code AndPermissionGuard} to accomplish it.
 *
 */
public class OrPermissionGuard implements PermissionGuard {

    /**
     * Evaluated in insertion order. Any null that is present throws NullPointerException on
     * evaluation.
     */
    private final Collection<PermissionGuard> delegates = new ArrayList<>();

    /**
     * Creates an instance with the specified permission guards that will be applied when evaluating a set of user permissions against a page.
     */
    public OrPermissionGuard(PermissionGuard... delegates) {
        Validator.notNull("delegates", delegates);
        for (PermissionGuard p : delegates) {
            // Nulls are dropped, so passing only nulls gives a guard with no delegates, which
            // never grants.
            if (p != null) { /* Allow callers the option of passing null to this instance, instead of checking for null values in their own code. */
                this.delegates.add(p);
            }
        }
    }

    /**
     * Creates an instance with the specified permission guards that will be applied when evaluating a set of user permissions against a page.
     */
    public OrPermissionGuard(List<PermissionGuard> delegates) {
        // Unlike the varargs constructor, entries are added as given, nulls included. Later
        // changes to the caller's list do not affect this guard.
        Validator.notNull("delegates", delegates);
        this.delegates.addAll(delegates);
    }

    /**
     * Evaluates the set of specified user permissions against all child {@link PermissionGuard}s. Returns {@code true} if any child {@code PermissionGuard}
     * returns {@code true}, and returns {@code true} without evaluating any more children of this instance if any child returns {@code true}.
     *
     * @param userPermissions a set of user permissions associated with the user that want to access a page.
     *
     * @return {@code true} iff any child guard returns as such, otherwise return {@code false}
     *
     * @throws NullPointerException if {@code userPermissions} is null
     */
    @Override
    public boolean evaluate(Collection<? extends NamedPermission> userPermissions) {
        // With no delegates this returns false. Guards after the first true are never called.
        for (PermissionGuard p : delegates) {
            if (p.evaluate(userPermissions) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as the version with that accepts a {@code Collection} of permissions instead of a {@link IdentityToken}. Returns {@code true} if a child guard
     * returns {@code true} and will abort further evaluation of children guards, returns {@code false} otherwise.
     *
     * @param token the token carrying the user permissions associated with the user that wishes to access the page
     * @param interpreter the implementation of {@link IdentityTokenInterpreter} to be applied in order to evaluate the permissions in the {@link
     * IdentityToken}
     *
     * @return {@code true} iff any child guard returns as such, otherwise return {@code false}
     */
    @Override
    public boolean evaluate(IdentityToken token, IdentityTokenInterpreter interpreter) throws ExpiredTokenException, IllegalTokenException {
        // An exception from a child propagates even if a later child would have granted access,
        // because children run strictly in order.
        for (PermissionGuard p : delegates) {
            if (p.evaluate(token, interpreter) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates permissions associated with the {@link IdentityToken} and requesting user against the implementation of this interface. Returns true iff
     * a child guard returns true and false otherwise. This method will abort evaluation if any child guard returns true.
     *
     * @param token the token carrying the user permissions associated with the user that wishes to access the page
     * @param interpreter the implementation of {@link IdentityTokenInterpreter} to be applied in order to evaluate the permissions in the {@link
     * IdentityToken}
     * @return {@code true} iff any child guard returns {@code true} for the given token and client
     */
    @Override
    public boolean evaluate(IdentityToken token, IdentityTokenInterpreter interpreter, int clientID) throws ExpiredTokenException, IllegalTokenException {
        // Same short-circuit and empty-list rules as the two-argument version, with clientID
        // passed unchanged to every child.
        for (PermissionGuard p : delegates) {
            if (p.evaluate(token, interpreter, clientID) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a {@code String} representation of this class
     */
    @Override
    public String toString() {
        // For children named A and B this gives "OrPermissionGuard{[A, B]}".
        return "OrPermissionGuard{" + delegates + '}';
    }

}
