package com.calralia.presenter.osgi;

import com.calralia.server.ServiceLookup;

import java.util.concurrent.atomic.AtomicReference;

public final class Services {

    private Services() {}

    /**
     * Atomic so that a lookup set or cleared by the activator is visible to callers on other
     * threads.
     */
    private static final AtomicReference<ServiceLookup> REF = new AtomicReference<>();

    public static void setServiceLookup(ServiceLookup serviceLookup) {
        REF.set(serviceLookup);
    }

    /**
     * Gets the service lookup
     * @return The service lookup or <code>null</code> if none is set
     */
    public static ServiceLookup getServiceLookup() {
        return REF.get();
    }

    /**
     * Gets the appropriate service for given class.
     *
     * @param clazz The service's class
     * @return The service
     * @throws IllegalStateException if no service lookup is available
     */
    public static <S> S getService(Class<? extends S> clazz) {
        ServiceLookup serviceLookup = REF.get();
        if (null == serviceLookup) {
            // Reached before startBundle runs or after stopBundle has cleared the lookup.
            throw new IllegalStateException("Missing ServiceLookup instance. Bundle \"com.calralia.office.realtime\" not started?");
        }
        return serviceLookup.getService(clazz);
    }

    /**
     * Optionally gets a service, which might be absent
     *
     * @param clazz The service's class
     * @return The service or <code>null</code> if no service lookup is available
     */
    public static <S> S optService(Class<? extends S> clazz) {
        try {
            return getService(clazz);
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
