package com.dorlera.security.cert;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An implementation of {@link CertSelector} that compares the {@code Subject} and {@code Issuer} values of an X509 certificate.
 *
 */
public final class RegExpX509CertSelector implements CertSelector {

    /**
     * The source expressions are kept so clone can compile fresh patterns from them.
     */
    private final String issuerRegExp;
    private Pattern issuerPattern;
    private final String subjectRegExp;
    private Pattern subjectPattern;

    /**
     * Constructor
     *
     * @param subjectRegExp expected regular expression of the subject of the X509 certificate
     * @param issuerRegExp expected regular expression of the issuer of the X509 certificate
     */
    public RegExpX509CertSelector(String subjectRegExp, String issuerRegExp) {
        this.issuerRegExp = issuerRegExp;
        this.subjectRegExp = subjectRegExp;
        // Both patterns are compiled once here, so an invalid expression throws
        // PatternSyntaxException at construction, not at match time.
        this.issuerPattern = Pattern.compile(issuerRegExp);
        this.subjectPattern = Pattern.compile(subjectRegExp);
    }

    /**
     * Determines if a Certificate matches the criteria of {@link RegExpX509CertSelector}, i.e. the subject and issuer matches the regexp patterns of this
     * {@link RegExpX509CertSelector}. Note that this {@code CertSelector} is expecting {@link X509Certificate}, it is allowing {@link ClassCastException}
     * to be thrown if it is passed any other Certificate type.
     *
     * @param cert certificate to be matched
     * @return {@code true} iff the subject and issuer of the certificate matches the regexp patterns of this {@link RegExpX509CertSelector}.
     */
    @Override
    public boolean match(Certificate cert) {
        X509Certificate certificate = (X509Certificate) cert;
        // Matchers are created per call, so concurrent calls share only the Pattern objects.
        // getName() yields the RFC 2253 form, with comma-separated RDNs.
        Matcher subjectMatcher = subjectPattern.matcher(certificate.getSubjectX500Principal().getName());
        Matcher issuerMatcher = issuerPattern.matcher(certificate.getIssuerX500Principal().getName());
        // matches() must cover the whole name, which is why the expressions start with .* and end
        // with (,.*)?.
        return subjectMatcher.matches() && issuerMatcher.matches();
    }

    /**
     * Creates a deep copy of this certificate selector.
     *
     * @return a copy of this certificate selector
     */
    @Override
    public Object clone() {
        try {
            RegExpX509CertSelector newCertSelector = (RegExpX509CertSelector) super.clone();
            /* The copy gets freshly compiled patterns from the stored expressions. */
            newCertSelector.issuerPattern = Pattern.compile(this.issuerRegExp);
            newCertSelector.subjectPattern = Pattern.compile(this.subjectRegExp);
            return newCertSelector;
        } catch (CloneNotSupportedException ex) {
            /* Cannot happen, CertSelector is Cloneable. */
            throw new AssertionError(ex);
        }
    }
}
