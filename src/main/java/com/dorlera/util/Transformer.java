package com.dorlera.util;

/**
 * Transformer definition for transforming one Java object to another.
 *
 * @param <K> Source type.
 * @param <V> Result type.
 */
public interface Transformer<K, V> {
    /**
     * Transforms one Java object (K) to another (V).
     *
     * @param o Object to transform.
     * @return Transformed object.
     */
    public V transform(K o);
}
