package com.dorlera.security.cert;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * A composite {@link CertSelector} whose {@link #match(Certificate)} method returns {@code true} iff any of the contained {@link CertSelector}s {@code
 * match} that returns {@code true}.
 *
 */
public final class CompositeCertSelector implements CertSelector {

    /**
     * Not final because clone replaces it on the copy.
     */
    private List<CertSelector> selectors = new ArrayList<>();

    /**
     * selector must not be null, since match calls it without a check. Returns this so calls can
     * be chained.
     */
    public CompositeCertSelector addSelector(CertSelector selector) {
        selectors.add(selector);
        return this;
    }

    /**
     * Iterates through the {@link CertSelector}s in this instance and returns {@code true} iff any of the {@link CertSelector}s match the {@link
     * Certificate}.
     *
     * @param cert Certificate
     * @return {@code true} iff any of the contained {@link CertSelector}s return {@code true} from their own call to {@link CertSelector#match(Certificate)}
     * with the given {@code cert}.
     */
    @Override
    public boolean match(Certificate cert) {
        // The first match wins, and later selectors are not consulted. With no selectors nothing
        // matches.
        for (CertSelector selector : selectors) {
            if (selector.match(cert)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object clone() {
        try {
            CompositeCertSelector newCertSelector = (CompositeCertSelector) super.clone();
            // super.clone shares the list reference, so the copy needs its own list. Otherwise
            // adding to one would change the other.
            newCertSelector.selectors = new ArrayList<>();
            for (CertSelector selector : selectors) {
                newCertSelector.selectors.add((CertSelector) selector.clone());
            }
            return newCertSelector;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }
}
