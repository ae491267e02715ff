package org.drasalio.plus;

/**
 * State holders that can be cleared; Regulator drops its lock and instance.
 */
public interface Releasable {
    /**
     * Clears the state held by this object
     */
    void release();
}
