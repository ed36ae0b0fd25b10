// Stand-in for the middleware host's ServerServiceRegistry: the host's own services, looked up by their class.
package com.calralia.server.services;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.calralia.exception.OXException;

public final class ServerServiceRegistry {

    private static final ServerServiceRegistry INSTANCE = new ServerServiceRegistry();

    private volatile BundleContext context;

    private ServerServiceRegistry() {
    }

    public static ServerServiceRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Called by the host when its framework runs.
     */
    public void setContext(BundleContext context) {
        this.context = context;
    }

    /**
     * The service, or null when there is none; with errorOnAbsence a missing service throws.
     */
    public <S> S getService(Class<? extends S> clazz, boolean errorOnAbsence) throws OXException {
        BundleContext current = context;
        ServiceReference<? extends S> ref = null == current ? null : current.getServiceReference(clazz);
        S service = null == ref ? null : current.getService(ref);
        if (null == service && errorOnAbsence) {
            throw new OXException("No service " + clazz.getName());
        }
        return service;
    }
}
