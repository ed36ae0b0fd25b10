// Stand-in for the middleware host's HousekeepingActivator: a bundle activator that starts once its needed services are registered, hands them out as a ServiceLookup and unregisters what it registered.
package com.calralia.osgi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import com.calralia.server.ServiceLookup;

public abstract class HousekeepingActivator implements BundleActivator, ServiceLookup {

    private BundleContext context;
    private ServiceListener listener;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

    /**
     * The services the bundle cannot run without; it starts only when all of them are registered.
     */
    protected abstract Class<?>[] getNeededServices();

    protected abstract void startBundle() throws Exception;

    protected void stopBundle() throws Exception {
        cleanUp();
    }

    /**
     * Called when a needed service is unregistered while the bundle runs.
     */
    protected void handleUnavailability(Class<?> clazz) {
    }

    @Override
    public void start(BundleContext context) throws Exception {
        this.context = context;
        for (Class<?> clazz : getNeededServices()) {
            ServiceReference<?> ref = context.getServiceReference(clazz.getName());
            if (null == ref) {
                throw new BundleException("Needed service " + clazz.getName() + " is not registered");
            }
            services.put(clazz, context.getService(ref));
        }
        listener = event -> {
            if (event.getType() == ServiceEvent.UNREGISTERING) {
                List<String> classes = Arrays.asList((String[]) event.getServiceReference().getProperty(Constants.OBJECTCLASS));
                for (Class<?> clazz : getNeededServices()) {
                    if (classes.contains(clazz.getName()) && services.containsKey(clazz)) {
                        handleUnavailability(clazz);
                    }
                }
            }
        };
        context.addServiceListener(listener);
        startBundle();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        context.removeServiceListener(listener);
        stopBundle();
    }

    @Override
    public <S> S getService(Class<? extends S> clazz) {
        return (S) services.get(clazz);
    }

    @Override
    public <S> S getOptionalService(Class<? extends S> clazz) {
        return getService(clazz);
    }

    protected <S> void registerService(Class<S> clazz, S service) {
        synchronized (registrations) {
            registrations.add(context.registerService(clazz, service, null));
        }
    }

    /**
     * Opens the service trackers added to this activator; the host's bundles add none, their needed
     * services are looked up at start.
     */
    protected void openTrackers() {
    }

    /**
     * Unregisters the services this activator registered and forgets the needed ones.
     */
    protected void cleanUp() {
        synchronized (registrations) {
            for (ServiceRegistration<?> registration : registrations) {
                registration.unregister();
            }
            registrations.clear();
        }
        services.clear();
    }
}
