/*
 * Wraps a source input or output stream in a filtering stream of the same direction.
 */
package com.dorlera.security;

import java.io.InputStream;
import java.io.OutputStream;

public interface FilterFactory {

    public InputStream makeInputFilter(InputStream source);

    public OutputStream makeOutputFilter(OutputStream source);
}
