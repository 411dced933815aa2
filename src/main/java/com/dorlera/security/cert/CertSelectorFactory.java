package com.dorlera.security.cert;

import java.security.cert.CertSelector;

/**
 * Interface to facilitate creation of {@link CertSelector}s without requiring callers to have compile time dependencies on
 * actual CertSelector implementations.
 *
 */
@SuppressWarnings("squid:S1609")
public interface CertSelectorFactory {

    /**
     * HubCertSelectorFactory builds a new composite selector on every call.
     */
    CertSelector make();

}
