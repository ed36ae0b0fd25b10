// Stand-in for the middleware host's AbstractManagementHouseKeeper: collects a bundle's management objects and
// registers them with the host's ManagementService.
package com.calralia.management;

import java.util.ArrayList;
import java.util.List;

import com.calralia.exception.OXException;
import com.calralia.server.ServiceLookup;

public abstract class AbstractManagementHouseKeeper {

    private final List<ManagementObject<?>> objects = new ArrayList<>();
    private final List<ManagementObject<?>> exposed = new ArrayList<>();
    private ServiceLookup services;

    public synchronized void initialize(ServiceLookup services) {
        this.services = services;
    }

    public synchronized void addManagementObject(ManagementObject<?> object) {
        objects.add(object);
    }

    /**
     * Registers the objects added since the last call under their object names.
     */
    public synchronized void exposeManagementObjects() throws OXException {
        final ManagementService management = services.getService(ManagementService.class);
        for (ManagementObject<?> object : objects) {
            management.registerMBean(object.getObjectName(), object);
            exposed.add(object);
        }
        objects.clear();
    }

    /**
     * Unregisters the exposed objects and forgets all of them.
     */
    public synchronized void cleanup() {
        final ManagementService management = (null != services) ? services.getOptionalService(ManagementService.class) : null;
        for (ManagementObject<?> object : exposed) {
            try {
                if (null != management) {
                    management.unregisterMBean(object.getObjectName());
                }
            } catch (OXException e) {
                org.slf4j.LoggerFactory.getLogger(AbstractManagementHouseKeeper.class).warn("Failed to unregister " + object.getObjectName(), e);
            }
        }
        exposed.clear();
        objects.clear();
    }
}
