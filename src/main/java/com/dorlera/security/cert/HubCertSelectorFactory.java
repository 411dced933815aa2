/*
 * Builds a composite selector that accepts a Hub client certificate when its subject CN carries an
 * environment's prefix and its issuer matches that same environment's legacy or current authority
 * pattern.
 */
package com.dorlera.security.cert;

import java.security.cert.CertSelector;

/**
 * {@link CertSelectorFactory} for selecting from available Hub client certificates per environment.
 *
 */
public class HubCertSelectorFactory implements CertSelectorFactory {

    @Override
    public CertSelector make() {
        // The prefix fills %s, so "tst" expects CN=tstvuehubclient.
        String subjectTemplate = ".*CN=%svuehubclient(,.*)?";
        String prdSubject = String.format(subjectTemplate, "wsprd-");
        String cttSubject = String.format(subjectTemplate, "wsctt-");
        String tstSubject = String.format(subjectTemplate, "tst");

        CompositeCertSelector cs = new CompositeCertSelector();
        // Each subject is paired only with its own environment's authority. A production subject
        // under a development issuer matches none of the six. Order only sets which selector
        // answers first.
        cs.addSelector(new RegExpX509CertSelector(prdSubject, CertificateAuthority.VTS_PRODUCTION.legacy()));
        cs.addSelector(new RegExpX509CertSelector(cttSubject, CertificateAuthority.VTS_CTT.legacy()));
        cs.addSelector(new RegExpX509CertSelector(tstSubject, CertificateAuthority.VTS_DEVELOPMENT.legacy()));
        cs.addSelector(new RegExpX509CertSelector(prdSubject, CertificateAuthority.VTS_PRODUCTION.current()));
        cs.addSelector(new RegExpX509CertSelector(cttSubject, CertificateAuthority.VTS_CTT.current()));
        cs.addSelector(new RegExpX509CertSelector(tstSubject, CertificateAuthority.VTS_DEVELOPMENT.current()));
        return cs;
    }
}
