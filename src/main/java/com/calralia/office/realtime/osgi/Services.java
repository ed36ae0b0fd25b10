package com.calralia.office.realtime.osgi;

import com.calralia.server.ServiceLookup;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Static holder for the ServiceLookup, kept in an AtomicReference so that a value set on one
 * thread is visible to others.
 */
public final class Services {

    private Services() {
    }

    private static final AtomicReference<ServiceLookup> REF = new AtomicReference<ServiceLookup>();

    // --------------------------------------------------------------------------------------------

    /**
     * Sets specified service lookup
     *
     * @param serviceLookup The service lookup
     */
    public static void setServiceLookup(final ServiceLookup serviceLookup) {
        // Passing null clears the lookup, after which getService throws again.
        REF.set(serviceLookup);
    }

    /**
     * Gets the service lookup
     *
     * @return The service lookup
     */
    public static ServiceLookup getServiceLookup() {
        return REF.get();
    }

    /**
     * Gets the service registered for specified interface.
     *
     * @param clazz The service's interface
     * @return The service instance
     * @throws IllegalStateException If no service lookup has been set.
     */
    public static <S> S getService(final Class<? extends S> clazz) {
        final ServiceLookup serviceLookup = REF.get();
        if (null == serviceLookup) {
            throw new IllegalStateException("Missing ServiceLookup instance. Bundle \"com.calralia.office.realtime\" not started?");
        }
        return serviceLookup.getService(clazz);
    }

    /**
     * Returns null only when no lookup has been set. Other exceptions from the lookup still
     * propagate.
     */
    public static <S> S optService(final Class<? extends S> clazz) {
        try {
            return getService(clazz);
        } catch (final IllegalStateException e) {
            return null;
        }
    }

}
