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

    @Override
    public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) {
        Collection<Certificate> result = new ArrayList<>();
        for (Object o : cache) {
            if (o instanceof Certificate && (selector == null || selector.match((Certificate) o))) {
                result.add((Certificate) o);
            }
        }
        return result;
    }

    @Override
    public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) {
        Collection<CRL> result = new ArrayList<>();
        for (Object o : cache) {
            if (o instanceof CRL && (selector == null || selector.match((CRL) o))) {
                result.add((CRL) o);
            }
        }
        return result;
    }
}
