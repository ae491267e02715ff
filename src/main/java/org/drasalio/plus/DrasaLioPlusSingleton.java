package org.drasalio.plus;

/**
 * Singletons that hold static state and can drop it and their instance.
 */
public interface DrasaLioPlusSingleton {
    /**
     * Clears the state held by this singleton
     */
    void shutdown();
}
