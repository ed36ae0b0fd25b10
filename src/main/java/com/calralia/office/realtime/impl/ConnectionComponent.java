package com.calralia.office.realtime.impl;

import com.calralia.log.LogFactory;
import com.calralia.office.tools.common.memory.MemoryObserver;
import com.calralia.realtime.Component;
import com.calralia.realtime.ComponentHandle;
import com.calralia.realtime.exception.RealtimeException;
import com.calralia.realtime.exception.RealtimeExceptionCodes;
import com.calralia.realtime.packet.ID;
import com.calralia.server.ServiceLookup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * A realtime component of document connections: it creates the connection of a document's group when its first
 * client joins (see {@link #createConnectionInstance(ID)}), and is the pool of its open connections for the
 * background processing. A disposed connection leaves the pool the next time the pool is read.
 */
public abstract class ConnectionComponent implements Component, IConnectionFactory, IConnectionPool {

    private static final Log LOG = LogFactory.getLog(ConnectionComponent.class);

    /**
     * Allows a new connection while the memory in use is below the threshold of the memory observer.
     */
    public static class LimitLoadFactor {
        public boolean canCreateNewInstance() {
            return !MemoryObserver.isUsageThresholdExceeded();
        }
    }

    protected LimitLoadFactor limitLoadFactor = new LimitLoadFactor();

    private final ServiceLookup m_services;
    private final String m_componentId;
    private final List<WeakReference<Connection>> m_connections = new ArrayList<>();
    private volatile boolean m_shutdown = false;

    public ConnectionComponent(ServiceLookup services, String componentId) {
        m_services = services;
        m_componentId = componentId;
    }

    @Override
    public String getId() {
        return m_componentId;
    }

    @Override
    public String getName() {
        return m_componentId;
    }

    public ServiceLookup getServiceLookup() {
        return m_services;
    }

    @Override
    public ComponentHandle create(ID id) throws RealtimeException {
        if (m_shutdown) {
            throw RealtimeExceptionCodes.COMPONENT_HANDLE_CREATION_DENIED.create(id);
        }
        final Connection connection = createConnectionInstance(id);
        synchronized (m_connections) {
            m_connections.add(new WeakReference<>(connection));
        }
        LOG.debug("RT connection: component " + m_componentId + " created connection for " + id);
        onConnectionCreated(id);
        return connection;
    }

    @Override
    public List<WeakReference<Connection>> getConnections() {
        final List<ID> destroyed = new ArrayList<>();
        final List<WeakReference<Connection>> connections = new ArrayList<>();
        synchronized (m_connections) {
            for (Iterator<WeakReference<Connection>> it = m_connections.iterator(); it.hasNext();) {
                final WeakReference<Connection> ref = it.next();
                final Connection connection = ref.get();
                if ((null == connection) || connection.isDisposed()) {
                    it.remove();
                    if (null != connection) {
                        destroyed.add(connection.getId());
                    }
                } else {
                    connections.add(ref);
                }
            }
        }
        destroyed.forEach(this::onConnectionDestroyed);
        return connections;
    }

    @Override
    public int getConnectionCount() {
        return getConnections().size();
    }

    /**
     * Creates no further connections, marks the open ones as shut down and ends the component's own work.
     */
    public void shutdown() {
        m_shutdown = true;
        for (WeakReference<Connection> ref : getConnections()) {
            final Connection connection = ref.get();
            if (null != connection) {
                connection.setShutdown();
            }
        }
        onShutdown();
    }

    protected abstract void onConnectionCreated(ID id);

    protected abstract void onConnectionDestroyed(ID id);

    protected abstract void onShutdown();
}
