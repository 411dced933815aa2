package com.dorlera.util;

/**
 * Thrown when a {@link ConnectionManager} cannot open its connection.
 */
public class ConnectionManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionManagerException(String message) {
        super(message);
    }
}
