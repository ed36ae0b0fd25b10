package com.calralia.office.hazelcast.osgi;

import com.calralia.server.ServiceLookup;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Static access to the bundle's service lookup for classes outside the activator. It is null
 * before start and after stop.
 */
public final class Services {

    private Services() {
    }

    /** The atomic reference to OSGi service look-up */
    private static final AtomicReference<ServiceLookup> REF = new AtomicReference<>();

    /**
     * Sets the OSGi service look-up.
     *
     * @param serviceLookup The new OSGi service look-up
     */
    public static void setServiceLookup(final ServiceLookup serviceLookup) {
        // Passing null clears the lookup. Later getService calls then throw.
        REF.set(serviceLookup);
    }

    /**
     * Gets the OSGi service look-up.
     *
     * @return The OSGi service look-up or <code>null</code>
     */
    public static ServiceLookup getServiceLookup() {
        return REF.get();
    }

    /**
     * Gets the service of specified type
     *
     * @param clazz The service's class
     * @return The service
     * @throws IllegalStateException If the service look-up is missing
     */
    public static <S extends Object> S getService(final Class<? extends S> clazz) {
        // The reference is read once into a local, so a concurrent clear between the null check
        // and the call cannot cause a NullPointerException.
        final ServiceLookup serviceLookup = REF.get();
        if (null == serviceLookup) {
            throw new IllegalStateException("Missing ServiceLookup instance. Bundle \"com.calralia.office.hazelcast\" not started?");
        }
        return serviceLookup.getService(clazz);
    }

    /**
     * Gets the service of specified type. Less strict than {@link #getService(Class)} in that it does NOT throw a {@link IllegalStateException}
     * but instead returns null
     *
     * @param clazz The service's class
     * @return The service or null, if none was found
     */
    public static <S extends Object> S optService(final Class<? extends S> clazz) {
        // Only the missing-lookup case is turned into null. Any other exception from the lookup
        // still propagates.
        try {
            return getService(clazz);
        } catch (@SuppressWarnings("unused") IllegalStateException e) {
            // Expected exception if the service look-up was absent;
            // Ignore and return null
            return null;
        }
    }
}
