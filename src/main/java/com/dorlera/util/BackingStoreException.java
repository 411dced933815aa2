package com.dorlera.util;

/**
 * Thrown when a {@link Preferences} operation fails on its backing store.
 */
public class BackingStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public BackingStoreException(String message) {
        super(message);
    }

    public BackingStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackingStoreException(Throwable cause) {
        super(cause);
    }
}
