package com.dorlera.security.cert;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * The "CRLCache" cert store: serves the certificates and CRLs of the collection it is given.
 * Registered by {@link CRLCacheProvider}.
 */
public final class CRLCacheCertStore extends CertStoreSpi {

    private final Collection<?> cache;

    public CRLCacheCertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
        super(params);
        if (!(params instanceof CollectionCertStoreParameters)) {
            throw new InvalidAlgorithmParameterException("CollectionCertStoreParameters required.");
        }
        this.cache = ((CollectionCertStoreParameters) params).getCollection();
    }

    private <T> Collection<T> select(Class<T> type, Predicate<T> match) {
        Collection<T> result = new ArrayList<>();
        for (Object o : cache) {
            if (type.isInstance(o) && match.test(type.cast(o))) {
                result.add(type.cast(o));
            }
        }
        return result;
    }

    @Override
    public Collection<? extends Certificate> engineGetCertificates(final CertSelector selector) {
        return select(Certificate.class, c -> selector == null || selector.match(c));
    }

    @Override
    public Collection<? extends CRL> engineGetCRLs(final CRLSelector selector) {
        return select(CRL.class, c -> selector == null || selector.match(c));
    }
}
