/*
 * Gives the DrasaLio+ commands a single lock that can be released from anywhere in the process,
 * held in a lazily created singleton. Callers use tryLock and unlock; release() clears the lock
 * and discards the instance, so the next call builds a fresh one.
 */
package org.drasalio.plus;

import java.util.concurrent.atomic.AtomicBoolean;

import org.scijava.Context;
import org.scijava.prefs.PrefService;

/**
 * Process-wide, non-blocking single-permit lock shared by the DrasaLio+ commands.
 */
public class Regulator implements Releasable {
    private AtomicBoolean locked = new AtomicBoolean(false);
    private static final PrefService prefService = new Context(PrefService.class).getService(PrefService.class);
    private volatile static Regulator instance;

    /**
     * no public constructor
     */
    private Regulator() {}

    private static Regulator getInstance() {
        // Double-checked creation; the volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (Regulator.class) {
                if (instance == null) {
                    System.out.println("Starting the DrasaLio+ Regulator");
                    instance = new Regulator();
                }
            }
        }
        return instance;
    }

    static boolean tryLock() {
        // Succeeds only for the caller that changes the flag from false to true, so it never
        // blocks.
        return getInstance().locked.compareAndSet(false, true);
    }

    static void unlock() {
        getInstance().locked.set(false);
    }

    static PrefService getPrefService() {
        return prefService;
    }

    public static boolean isLocked() {
        return getInstance().locked.get();
    }

    @Override
    public final void release() {
        locked.set(false);
        // Dropping the instance makes getInstance create a new, unlocked Regulator on its next
        // call.
        instance = null;
    }
}
