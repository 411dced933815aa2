package com.dorlera.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Access to the configuration and to the threads of the process.
 * <p>
 * The configuration is the Java properties file named by the system property {@value #CFG_PROPERTY};
 * without it the configuration is empty. Each value may refer to others, as resolved by
 * {@link VariableReferenceSubstitute}: <code>${name}</code>, <code>${sys:name}</code>,
 * <code>${env:NAME}</code> and <code>${name/-default}</code>.
 * </p>
 */
public final class Environment {

    /** The system property naming the configuration file. */
    public static final String CFG_PROPERTY = "vue.cfg";

    private Environment() {
        throw new AssertionError("Not to be instantiated.");
    }

    /**
     * Returns the configuration parameters of a namespace.
     *
     * @param namespace the namespace; "" for every parameter
     * @return the parameters whose keys begin with the namespace and a dot, that prefix removed
     * @throws IOException if the configuration cannot be read or its references cannot be resolved
     */
    public static Properties getCfgParameters(String namespace) throws IOException {
        Properties all = new Properties();
        File cfg = configurationFile();
        if (cfg != null && cfg.isFile()) {
            InputStream is = new FileInputStream(cfg);
            try {
                all.load(is);
            } finally {
                FileUtil.closeQuietly(is);
            }
        }
        try {
            new VariableReferenceSubstitute(all).process();
        } catch (ParseException ex) {
            throw new IOException(String.format("Malformed configuration \"%s\": %s", cfg, ex.getMessage()), ex);
        }
        if (namespace.isEmpty()) {
            return all;
        }
        String prefix = namespace + '.';
        Properties result = new Properties();
        for (Map.Entry<Object, Object> e : all.entrySet()) {
            String key = (String) e.getKey();
            if (key.startsWith(prefix)) {
                result.setProperty(key.substring(prefix.length()), (String) e.getValue());
            }
        }
        return result;
    }

    /**
     * Returns the configuration parameters of a namespace unless the configuration has not changed since they were read.
     *
     * @param namespace the namespace; "" for every parameter
     * @param previous the parameters read before
     * @param lastRead the time, in milliseconds since the epoch, at which <code>previous</code> was read
     * @return <code>previous</code> if the configuration file has not changed since <code>lastRead</code>; otherwise new parameters
     * @throws IOException if the configuration cannot be read or its references cannot be resolved
     */
    public static Properties getCfgParameters(String namespace, Properties previous, long lastRead) throws IOException {
        File cfg = configurationFile();
        long modified = cfg == null ? 0L : cfg.lastModified();
        return previous != null && modified <= lastRead ? previous : getCfgParameters(namespace);
    }

    private static File configurationFile() {
        String path = System.getProperty(CFG_PROPERTY);
        return path == null ? null : new File(path);
    }

    /**
     * Makes a daemon thread, not started.
     *
     * @param r what the thread runs
     * @param name the thread's name
     * @return the thread
     */
    public static Thread makeDaemonThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
