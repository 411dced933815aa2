package com.dorlera.util;

/** Defines a method to determine whether usage is permitted on a channel of interest.
 *
 */
public interface GatedChannel {
    /** Determines whether usage on the channel related to this object is permitted.
     *
     * @return <code>true</code> if usage is permitted; <code>false</code> if use is not permitted
     */
    boolean usePermitted();
}
