// Stand-in for the middleware host's HousekeepingActivator: a bundle activator that starts its bundle once all needed
// services are in the registry, and looks them up for it.
package com.calralia.osgi;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

import com.calralia.server.ServiceLookup;

public abstract class HousekeepingActivator implements BundleActivator, ServiceLookup {

    private final Map<Class<?>, ServiceTracker<Object, Object>> trackers = new LinkedHashMap<>();
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
    private BundleContext context;
    private volatile boolean tracking;

    protected abstract Class<?>[] getNeededServices();

    protected abstract void startBundle() throws Exception;

    /**
     * Tracks the needed services and starts the bundle when all are there; later arrivals and departures go to
     * handleAvailability and handleUnavailability.
     */
    @Override
    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;
        for (Class<?> clazz : getNeededServices()) {
            final ServiceTracker<Object, Object> tracker = new ServiceTracker<Object, Object>(context, clazz.getName(), null) {
                @Override
                public Object addingService(ServiceReference<Object> reference) {
                    final Object service = super.addingService(reference);
                    if (tracking) {
                        handleAvailability(clazz);
                    }
                    return service;
                }

                @Override
                public void removedService(ServiceReference<Object> reference, Object service) {
                    super.removedService(reference, service);
                    if (tracking) {
                        handleUnavailability(clazz);
                    }
                }
            };
            trackers.put(clazz, tracker);
            tracker.open();
        }
        tracking = true;
        if (allAvailable()) {
            startBundle();
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        stopBundle();
        cleanUp();
    }

    protected void handleAvailability(Class<?> clazz) {
        // nothing to do by default
    }

    protected void handleUnavailability(Class<?> clazz) {
        // nothing to do by default
    }

    protected boolean allAvailable() {
        for (Class<?> clazz : trackers.keySet()) {
            if (null == context.getServiceReference(clazz.getName())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public <S> S getService(Class<? extends S> clazz) {
        final S service = getOptionalService(clazz);
        if (null == service) {
            throw new IllegalStateException("Missing service " + clazz.getName());
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S> S getOptionalService(Class<? extends S> clazz) {
        final ServiceReference<?> reference = (null != context) ? context.getServiceReference(clazz.getName()) : null;
        return (null != reference) ? (S) context.getService(reference) : null;
    }

    protected <S> void registerService(Class<S> clazz, S service) {
        registerService(clazz, service, null);
    }

    protected <S> void registerService(Class<S> clazz, S service, Dictionary<String, ?> properties) {
        synchronized (registrations) {
            registrations.add(context.registerService(clazz, service, properties));
        }
    }

    /**
     * Opens the service trackers; those of the needed services are open from the start, so this changes nothing for them.
     */
    protected void openTrackers() {
        for (ServiceTracker<Object, Object> tracker : trackers.values()) {
            tracker.open();
        }
    }

    /**
     * Withdraws the registered services and stops tracking the needed ones.
     */
    protected void cleanUp() {
        tracking = false;
        for (ServiceTracker<Object, Object> tracker : trackers.values()) {
            tracker.close();
        }
        withdrawServices();
    }

    /**
     * Withdraws the registered services; the needed ones stay tracked, so that their return starts the bundle again.
     */
    protected void stopBundle() throws Exception {
        withdrawServices();
    }

    private void withdrawServices() {
        synchronized (registrations) {
            for (ServiceRegistration<?> registration : registrations) {
                try {
                    registration.unregister();
                } catch (IllegalStateException e) {
                    // already withdrawn by the framework
                }
            }
            registrations.clear();
        }
    }
}
