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
 * Aggregate {@link PermissionGuard} that implements an and-like operation on child guards (any false {@code PermissionGuard} result stops evaluation and
 * returns false, true is returned only if all children guards return true).
 *
 * Use with {@link OrPermissionGuard} if you want boolean expressions of permissions, such as "HasPermission(A) && (HasPermission(B) || HasPermission(C).
 * This class does not allow that type of expression, but it can be used with an {@code OrPermissionGuard} to accomplish it.
 *
 */
public class AndPermissionGuard implements PermissionGuard {

    /**
     * Evaluated in insertion order. Any null that is present throws NullPointerException on
     * evaluation.
     */
    private final Collection<PermissionGuard> delegates = new ArrayList<>();

    /**
     * Creates an instance with the specified permission guards that will be applied when evaluating a set of user permissions against a page.
     */
    public AndPermissionGuard(PermissionGuard... delegates) {
        // Nulls in the array are dropped, so passing only nulls gives a guard with no delegates.
        Validator.notNull("delegates", delegates);
        for (PermissionGuard p : delegates) {
            if (p != null) { /* Allow callers the option of passing null to this instance, instead of checking for null values in their own code. */
                this.delegates.add(p);
            }
        }
    }

    /**
     * Creates an instance with the specified permission guards that will be applied when evaluating a set of user permissions against a page.
     */
    public AndPermissionGuard(List<PermissionGuard> delegates) {
        // Unlike the varargs constructor, entries are added as given, nulls included. Later
        // changes to the caller's list do not affect this guard.
        Validator.notNull("delegates", delegates);
        this.delegates.addAll(delegates);
    }

    /**
     * Evaluates the set of specified user permissions against all child {@link PermissionGuard}s. Returns true if all child {@code PermissionGuard}s
     * return {@code true}, otherwise returns {@code false} and does not evaluate any more children of this instance if any child returns {@code false}.
     *
     * @param userPermissions a set of user permissions associated with the user that want to access a page.
     *
     * @return {@code true} iff all child guards return as such, otherwise return {@code false}
     *
     * @throws NullPointerException if {@code userPermissions} is null
     */
    @Override
    public boolean evaluate(Collection<? extends NamedPermission> userPermissions) {
        // With no delegates this returns true. Guards after the first false are never called.
        for (PermissionGuard p : delegates) {
            if (p.evaluate(userPermissions) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same as the version with that accepts a {@code Collection} of permissions instead of a {@link IdentityToken}. Returns {@code true} iff there is a
     * permission check that all child guards return as such. This will evaulate as {@code false} if any child returns {@code false}, and will not evaluate
     * any other child that is in this instance after the first that returns {@code false}.
     *
     * @param token the token carrying the user permissions associated with the user that wishes to access the page
     * @param interpreter the implementation of {@link IdentityTokenInterpreter} to be applied in order to evaluate the permissions in the {@link
     * IdentityToken}
     *
     * @throws ExpiredTokenException if the {@code token} has exceeded its lifetime
     * @throws IllegalTokenException if the {@code interpreter} cannot interpret the {@link IdentityToken}
     *
     * @return {@code true} iff all child guards return as such, otherwise return {@code false}
     */
    @Override
    public boolean evaluate(IdentityToken token, IdentityTokenInterpreter interpreter) throws ExpiredTokenException, IllegalTokenException {
        // An exception from a child propagates at once, and the remaining children are not
        // evaluated. With no delegates this returns true.
        for (PermissionGuard p : delegates) {
            if (p.evaluate(token, interpreter) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Evaluates permissions associated with the {@link IdentityToken} and requesting user against the implementation of this interface. Returns true iff
     * all child guards return as such, otherwise return {@code false}.
     *
     * @param token the token carrying the user permissions associated with the user that wishes to access the page
     * @param interpreter the implementation of {@link IdentityTokenInterpreter} to be applied in order to evaluate the permissions in the {@link
     * IdentityToken}
     * @param clientID client associated with the permission that is required to be held by the user
     * @return {@code true} iff all child guards return {@code true} for the given token and client
     */
    @Override
    public boolean evaluate(IdentityToken token, IdentityTokenInterpreter interpreter, int clientID) throws ExpiredTokenException, IllegalTokenException {
        // Same short-circuit and empty-list rules as the two-argument version, with clientID
        // passed unchanged to every child.
        for (PermissionGuard p : delegates) {
            if (p.evaluate(token, interpreter, clientID) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return a {@code String} representation of this class
     */
    @Override
    public String toString() {
        // For children named A and B this gives "AndPermissionGuard{[A, B]}".
        return "AndPermissionGuard{" + delegates + '}';
    }

}
