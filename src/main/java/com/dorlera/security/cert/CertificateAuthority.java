/*
 * Each constant builds two issuer-DN regular expressions. The legacy one puts its qualifier into
 * the CN host name. The current one places the pair's left and right strings around "Certificate
 * Authority".
 */
package com.dorlera.security.cert;

import com.dorlera.util.Pair;

public enum CertificateAuthority {

    // SUPPRESS CHECKSTYLE
    VTS_PRODUCTION("", Pair.of("", " 1")),
    VTS_CTT("ctt1", Pair.of("CTT ", "")),
    VTS_DEVELOPMENT("1\\.pv", Pair.of("Test ", ""));

    private final transient String legacy;
    private final transient String current;

    private CertificateAuthority(String legacyQualifier, Pair<String, String> currentQualifier) {
        // The trailing (,.*)? lets CN be the last attribute or be followed by others.
        this.legacy = String.format(".*CN=ca%s\\.certs\\.example(,.*)?", legacyQualifier);
        this.current = String.format(".*CN=Example Corp %sCertificate Authority%s(,.*)?", currentQualifier.getLeft(), currentQualifier.getRight());
    }

    public String legacy() {
        return legacy;
    }

    public String current() {
        return current;
    }
}
