package com.calralia.office.tools.service.caching;

/**
 * Cluster-wide long counter. incrementAndGet and decrementAndGet return the value after the
 * change, as AtomicLong does.
 */
public interface DistributedAtomicLong extends DistributedObject {

    /**
     * Increments by one the current value.
     */
    long incrementAndGet();

    /**
     * Decrements by one the current value.
     */
    long decrementAndGet();

    /**
     * Gets the current value.
     *
     * @return The current value
     */
    long get();

    /**
     * Sets the current value to the given {@code newValue}.
     *
     * @param newValue The new value
     */
    void set(long newValue);

    /**
     * Destroys this distributed object.
     */
    void destroy();

}
