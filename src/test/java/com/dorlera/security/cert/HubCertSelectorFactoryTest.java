/*
 * Checks that the selector from HubCertSelectorFactory accepts each listed pairing of client
 * subject and issuer and rejects the others, and that a clone of it, or of a single
 * RegExpX509CertSelector, keeps matching.
 */
package com.dorlera.security.cert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlera.security.TestPki;

import java.security.cert.CertSelector;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class HubCertSelectorFactoryTest {

    private static X509Certificate cert(String subject, String issuer) {
        // Key and signer stay fixed, so the certificates in each list differ only in subject and
        // issuer names.
        return TestPki.certificate(subject, issuer, TestPki.HOST_KEYS.getPublic(), TestPki.CA_KEYS.getPrivate());
    }

    @Test
    public void hubClientCertificatesOfEachEnvironmentMatch() {
        CertSelector selector = new HubCertSelectorFactory().make();
        // Each row is subject then issuer; the last row pairs the test host name with the TestPki
        // CA.
        String[][] accepted = {
            {"CN=wsprd-vuehubclient", "CN=ca.certs.example"},
            {"CN=wsprd-vuehubclient, O=Example", "CN=Example Corp Certificate Authority 1, O=Example"},
            {"CN=wsctt-vuehubclient", "CN=cactt1.certs.example"},
            {"CN=wsctt-vuehubclient", "CN=Example Corp CTT Certificate Authority"},
            {"CN=tstvuehubclient", "CN=ca1.pv.certs.example"},
            {"CN=tstvuehubclient", TestPki.CA_DN},
        };
        for (String[] dn : accepted) {
            // The message names the failing pair.
            assertTrue(dn[0] + " / " + dn[1], selector.match(cert(dn[0], dn[1])));
        }
        // Rows pair a known client name with an issuer not accepted for it, use an unknown client
        // name, or present the CA certificate itself.
        String[][] rejected = {
            {"CN=tstvuehubclient", "CN=ca.certs.example"},
            {"CN=wsprd-vuehubclient", TestPki.CA_DN},
            {"CN=wsctt-vuehubclient", "CN=Example Corp Certificate Authority"},
            {"CN=othervuehubclient", TestPki.CA_DN},
            {TestPki.CA_DN, TestPki.CA_DN},
        };
        for (String[] dn : rejected) {
            assertFalse(dn[0] + " / " + dn[1], selector.match(cert(dn[0], dn[1])));
        }
    }

    @Test
    public void cloneBehavesAsTheOriginalAndLeavesItWhole() {
        CertSelector selector = new HubCertSelectorFactory().make();
        CertSelector copy = (CertSelector) selector.clone();
        assertTrue(copy.match(TestPki.HOST));
        // The original must still match after being cloned.
        assertTrue(selector.match(TestPki.HOST));
        assertFalse(copy.match(TestPki.CA));

        // A single selector built for the development authority must keep accepting HOST after
        // cloning.
        CertSelector single = (CertSelector) new RegExpX509CertSelector(".*CN=tstvuehubclient", CertificateAuthority.VTS_DEVELOPMENT.current()).clone();
        assertTrue(single.match(TestPki.HOST));
    }
}
