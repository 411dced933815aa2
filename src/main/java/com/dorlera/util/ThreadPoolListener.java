package com.dorlera.util;

/**
 * Allows {@link ThreadPool} owners to react to pool-generated events.
 */
public interface ThreadPoolListener {
    /**
     * Directs listener to react to a pool-generated event.
     *
     * @param evt Thread pool event.
     */
    public void onEvent(ThreadPoolEvent evt);
}
