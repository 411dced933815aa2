/*
 * Evaluates permission guards, alone and combined with And and Or, first over a plain collection
 * of permissions and then over a signed identity token read by StandardIdentityTokenInterpreter,
 * with and without a client number. The token test sets trust store properties naming the TestPki
 * CA, which restore clears after each test.
 */
package com.dorlera.security.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlera.security.TestPki;
import com.dorlera.security.cert.HubCertSelectorFactory;
import com.dorlera.security.token.ClientAccessType;
import com.dorlera.security.token.IdentityToken;
import com.dorlera.security.token.IdentityTokenInterpreter;
import com.dorlera.security.token.StandardIdentityTokenInterpreter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PermissionGuardTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final PermissionGuard READ = new NamedPermissionGuard(new NamedPermission("read"));
    private static final PermissionGuard WRITE = new NamedPermissionGuard(new NamedPermission("write"));
    private static final PermissionGuard ADMIN = new NamedPermissionGuard(new NamedPermission("admin"));

    @After
    public void restore() {
        TestPki.clearTrustProperties();
    }

    @Test
    public void guardsEvaluateOverACollection() {
        // The held set is read and admin, without write.
        Collection<NamedPermission> held = new HashSet<NamedPermission>(Arrays.asList(new NamedPermission("read"), new NamedPermission("admin")));
        assertTrue(READ.evaluate(held));
        assertFalse(WRITE.evaluate(held));
        // A null member does not stop the And from holding.
        assertTrue(new AndPermissionGuard(READ, null, ADMIN).evaluate(held));
        assertFalse(new AndPermissionGuard(Arrays.asList(READ, WRITE)).evaluate(held));
        assertTrue(new OrPermissionGuard(WRITE, READ).evaluate(held));
        assertFalse(new OrPermissionGuard(Arrays.asList(WRITE)).evaluate(held));
        /* HasPermission(read) && (HasPermission(write) || HasPermission(admin)) */
        assertTrue(new AndPermissionGuard(READ, new OrPermissionGuard(WRITE, ADMIN)).evaluate(held));
        // Over a bare collection the user guard does not hold.
        assertFalse(new UserGuard(42).evaluate(held));
        // With no members, And holds and Or does not, even over an empty set.
        assertTrue(new AndPermissionGuard().evaluate(Collections.<NamedPermission>emptySet()));
        assertFalse(new OrPermissionGuard().evaluate(Collections.<NamedPermission>emptySet()));
        // toString lists the members in order, each in its own form.
        assertEquals("AndPermissionGuard{[read, UserGuard{42}]}", new AndPermissionGuard(READ, new UserGuard(42)).toString());
    }

    @Test
    public void guardsEvaluateOverATokenWithAnInterpreter() throws Exception {
        // Writes a trust store holding the CA that issued HOST and names it through the
        // javax.net.ssl properties.
        TestPki.trustByProperties(tmp.getRoot());
        IdentityTokenInterpreter interpreter = new StandardIdentityTokenInterpreter(new HubCertSelectorFactory().make());
        // The token is signed with the host key and carries user 42, global scope, a five-minute
        // life, read, and admin marked EXCLUSIVE with client 3; it is encoded to Base64 and
        // rebuilt through the String constructor.
        IdentityToken token = new IdentityToken(new IdentityToken.Builder(TestPki.HOST, TestPki.HOST_KEYS.getPrivate())
            .setUserID(42).setScope(IdentityToken.Scope.GLOBAL).setLifeSpan(5, TimeUnit.MINUTES)
            .addPermission(new IdentityToken.Permission("read"))
            .addPermission(new IdentityToken.Permission("admin", ClientAccessType.EXCLUSIVE, new HashSet<Integer>(Arrays.asList(3))))
            .build().toBase64Encoded());

        assertTrue(new AndPermissionGuard(READ, new UserGuard(42)).evaluate(token, interpreter));
        // A different user makes the And fail even though read is held.
        assertFalse(new AndPermissionGuard(READ, new UserGuard(41)).evaluate(token, interpreter));
        assertTrue(new OrPermissionGuard(WRITE, READ).evaluate(token, interpreter));
        assertFalse(new OrPermissionGuard(WRITE).evaluate(token, interpreter));

        /* With a client: admin is granted to every client but 3. */
        assertTrue(new AndPermissionGuard(READ, ADMIN).evaluate(token, interpreter, 4));
        assertFalse(new AndPermissionGuard(READ, ADMIN).evaluate(token, interpreter, 3));
        // The Or holds through the user guard although admin is refused for client 3.
        assertTrue(new OrPermissionGuard(ADMIN, new UserGuard(42)).evaluate(token, interpreter, 3));
        // Neither write nor admin is held for client 3.
        assertFalse(new OrPermissionGuard(ADMIN, WRITE).evaluate(token, interpreter, 3));
    }
}
