package com.dorlera.security.cert;

import java.security.Provider;

/**
 * Provider of the "CRLCache" cert store ({@link CRLCacheCertStore}).
 */
public final class CRLCacheProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "CRLCache";

    @SuppressWarnings("deprecation")
    public CRLCacheProvider() {
        super(NAME, 1.0, "CRLCache cert store");
        put("CertStore.CRLCache", CRLCacheCertStore.class.getName());
    }
}
