/*
 * Runs the presenter realtime component as an OSGi bundle: on start it publishes itself as the
 * static service lookup, then registers the component and two payload converters. Shutdown comes
 * either from a normal bundle stop or from losing a required service. Both paths share a lock and
 * a flag, so the component shutdown, lookup clearing and cleanup run at most once.
 */
package com.calralia.presenter.osgi;

import com.calralia.capabilities.CapabilityService;
import com.calralia.config.ConfigurationService;
import com.calralia.context.ContextService;
import com.calralia.conversion.simple.SimplePayloadConverter;
import com.calralia.office.presenter.rt.JSON2MessageData;
import com.calralia.office.presenter.rt.MessageData2JSON;
import com.calralia.osgi.HousekeepingActivator;
import com.calralia.presenter.impl.PresenterComponent;
import com.calralia.realtime.Component;
import com.calralia.realtime.cleanup.GlobalRealtimeCleanup;
import com.calralia.sessiond.SessiondService;
import com.calralia.user.UserService;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresenterActivator extends HousekeepingActivator {

    private static final Logger LOG = LoggerFactory.getLogger(PresenterActivator.class);
    private final String serviceName = "com.calralia.office.presenter";
    private boolean shutdownProcessed = false;
    /**
     * Must be reentrant: handleUnavailability holds it while calling stopBundle, which locks it
     * again on the same thread.
     */
    private final Lock lock = new ReentrantLock();
    private PresenterComponent component = null;

    public PresenterActivator() {
        super();
    }

    @Override
    protected Class<?>[] getNeededServices() {
        return new Class<?>[] { UserService.class, SessiondService.class, CapabilityService.class, ContextService.class, ConfigurationService.class, GlobalRealtimeCleanup.class };
    }

    @Override
    protected void startBundle() throws Exception {
        // Set before the component is built, so Services.getService works from here until
        // stopBundle clears it.
        Services.setServiceLookup(this);
        component = new PresenterComponent(this);
        registerService(Component.class, component);
        registerService(SimplePayloadConverter.class, new MessageData2JSON());
        registerService(SimplePayloadConverter.class, new JSON2MessageData());
        openTrackers();
    }

    @Override
    protected void stopBundle() throws Exception {
        // Skipped once a full shutdown has run, here or through handleUnavailability, so the
        // component is not shut down twice; the lock keeps the two from running at once.
        lock.lock();
        try {
            if (!shutdownProcessed) {
                LOG.debug("stopping bundle: {}", serviceName);
                // Null if startBundle failed before building the component.
                if (null != component) {
                    component.shutdown();
                }

                // From here Services.getService throws IllegalStateException and optService
                // returns null.
                Services.setServiceLookup(null);
                cleanUp();
                shutdownProcessed = true;
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    protected void handleUnavailability(Class<?> clazz) {
        lock.lock();
        try {
            if (!shutdownProcessed) {
                LOG.debug("bundle: {} detected that a required service was removed.", serviceName);
                this.stopBundle();
                shutdownProcessed = true;
            }
        }
        catch (Exception e) {
            // The exception is logged, not rethrown. If stopBundle threw before setting the flag,
            // the flag stays false, so a later stop or unavailability call tries the shutdown
            // again.
            LOG.error(e.getMessage(), e);
        }
        finally {
            lock.unlock();
        }
    }
}
