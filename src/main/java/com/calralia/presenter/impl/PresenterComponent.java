/*
 * Realtime component that hands out a new presenter connection for each requested id. It reads the
 * participant limit from the configuration service on every create, so a changed setting applies
 * to presentations created afterwards. A volatile flag set by shutdown makes every later create
 * throw, and nothing clears it.
 */
package com.calralia.presenter.impl;

import com.calralia.config.ConfigurationService;
import com.calralia.office.presenter.impl.PresenterConnection;
import com.calralia.realtime.Component;
import com.calralia.realtime.ComponentHandle;
import com.calralia.realtime.exception.RealtimeException;
import com.calralia.realtime.exception.RealtimeExceptionCodes;
import com.calralia.realtime.packet.ID;
import com.calralia.server.ServiceLookup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The realtime component "presenter": creates one {@link PresenterConnection} per presentation, with
 * the participant limit of the settings. After {@link #shutdown()} it creates none.
 */
public class PresenterComponent implements Component {

    private static final Logger LOG = LoggerFactory.getLogger(PresenterComponent.class);

    private static final String COMPONENT_ID = "presenter";

    /** Settings key of the most participants a presentation takes, the presenter included. */
    private static final String KEY_MAX_PARTICIPANTS = "com.calralia.office.presenter.maxParticipants";

    private static final int DEFAULT_MAX_PARTICIPANTS = 100;

    private final ServiceLookup services;

    /**
     * Volatile, so a shutdown called on another thread is seen by the next create. It is never
     * reset.
     */
    private volatile boolean shutdown = false;

    public PresenterComponent(ServiceLookup services) {
        this.services = services;
    }

    @Override
    public String getId() {
        return COMPONENT_ID;
    }

    @Override
    public ComponentHandle create(ID id) throws RealtimeException {
        if (shutdown) {
            throw RealtimeExceptionCodes.COMPONENT_HANDLE_CREATION_DENIED.create(id);
        }
        ConfigurationService config = services.getService(ConfigurationService.class);
        // Without a ConfigurationService the default of 100 applies, and with one, an unset key
        // also gives 100.
        int maxParticipants = null == config ? DEFAULT_MAX_PARTICIPANTS : config.getIntProperty(KEY_MAX_PARTICIPANTS, DEFAULT_MAX_PARTICIPANTS);
        LOG.debug("Creating presentation {} for up to {} participants", id, maxParticipants);
        // The component id and the service lookup are passed on to the connection.
        return new PresenterConnection(id, services, COMPONENT_ID, maxParticipants);
    }

    public void shutdown() {
        shutdown = true;
    }
}
