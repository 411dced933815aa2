package com.dorlera.util;

import com.dorlera.util.log.LogMessage;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Resolves HTTP references to catalog documents to the equivalent in the CLASSPATH.
 *
 */
public final class HTTPToClassPathResolver implements EntityResolver {
    /** The logger. */
    private static final Logger LOG = Logger.getLogger(HTTPToClassPathResolver.class);

    /** The catalog locations to check with regard to any requested catalog. */
    private static final List<String> CATALOG_DIRS = Arrays.asList("com/dorlera/xmlcat", "vue/core/xmlcat");

    /** The catalog locations to check with regard to the base catalog. */
    private final List<String> catalogs = new LinkedList<String>();

    /** Creates a resolver using the supplied catalog location as the intial location to check when mapping HTTP
     * references into the CLASSPATH.
     * @param dirs locations of previous catalogs to check when resolving relative/absolute URIs to classpath locations
     */
    public HTTPToClassPathResolver(String... dirs) {
        if (null == dirs)
            throw new IllegalArgumentException("No array.");
        // A null element is rejected with its index.
        for (int i = 0, limit = dirs.length; i < limit; ++i) {
            String d = dirs[i];
            if (null == d)
                throw new IllegalArgumentException(String.format("Null argument at dirs[%d].", i));
            catalogs.add(d);
        }
        // Caller-supplied locations are searched before the built-in catalog directories.
        catalogs.addAll(CATALOG_DIRS);
    }

    /**
     * Resolves the provided URIs to their local CLASSPATH equivalents.
     *
     * @param publicID the public identifier or <code>null</code>
     * @param systemID the system identifier
     * @return null if no mapping is available; otherwise, the input source for the resolved resource
     */
    public InputSource resolveEntity(String publicID, String systemID) {
        URI uri = null;
        try {
            uri = new URI(systemID);
        } catch (URISyntaxException ex) {
            LOG.debug(new LogMessage(String.format("Failed to parse system ID: \"%s\".", systemID), ex));
            return null;
        }
        // Returning null lets the parser use the system identifier as given; only http references
        // are mapped.
        if (!"http".equals(uri.getScheme()))
            return null;
        String ssp = uri.getRawSchemeSpecificPart();
        // Drops the leading "//" of the scheme-specific part.
        ssp = ssp.substring(2);
        if (null != ssp && ssp.length() != 0) {
            ssp = ssp.replace('/', '_');
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream rsrc = null;
            // The first catalog directory that holds the resource wins.
            for (String dir : catalogs) {
                String f = String.format("%s/%s", dir, ssp);
                LOG.debug(String.format("Resolving \"%s\" as \"%s\".", systemID, f));
                rsrc = cl.getResourceAsStream(f);
                if (null != rsrc)
                    break;
            }
            if (null == rsrc) {
                LOG.debug(String.format("Not resolved: \"%s\".", ssp));
                return null;
            } else
                LOG.debug(String.format("Resolved \"%s\".", ssp));
            InputSource is = new InputSource(rsrc);
            // Both identifiers are kept on the source, so references inside the resolved document
            // are still resolved against the original system ID.
            is.setPublicId(publicID);
            is.setSystemId(systemID);
            return is;
        }
        return null;
    }
}
