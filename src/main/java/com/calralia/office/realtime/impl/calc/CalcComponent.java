/*
 * Spreadsheet component that creates CalcConnection instances, all sharing one asynchronous load
 * request queue. Creation is denied unless a load limiter exists and allows a new instance. The
 * queue is started once a connection exists, purged of a document's requests when that document's
 * connection is destroyed, and destroyed on shutdown.
 */
package com.calralia.office.realtime.impl.calc;

import com.calralia.office.realtime.impl.Connection;
import com.calralia.office.realtime.impl.ConnectionComponent;
import com.calralia.office.tools.rt.IDUtils;
import com.calralia.realtime.exception.RealtimeException;
import com.calralia.realtime.exception.RealtimeExceptionCodes;
import com.calralia.realtime.packet.ID;
import com.calralia.server.ServiceLookup;

public class CalcComponent extends ConnectionComponent {
    private final static String componentID = "spreadsheet";
    private final AsyncLoadRequestQueue m_requestQueue;

    public CalcComponent(ServiceLookup services) {
        super(null, componentID);

        // the request queue is only started when the first connection is created
        m_requestQueue = new AsyncLoadRequestQueue(null);
    }

    @Override
    public Connection createConnectionInstance(ID id) throws RealtimeException {
        // A missing limiter is treated like a refusal and raises the same creation-denied
        // exception.
        if (null == limitLoadFactor) {
            throw RealtimeExceptionCodes.COMPONENT_HANDLE_CREATION_DENIED.create(id);
        }

        if (!limitLoadFactor.canCreateNewInstance()) {
            throw RealtimeExceptionCodes.COMPONENT_HANDLE_CREATION_DENIED.create(id);
        }
        return new CalcConnection(getServiceLookup(), id, m_requestQueue, componentID);
    }

    @Override
    protected void onConnectionCreated(ID id) {
        if (getConnectionCount() > 0) {
            // The queue is started only once; later creations find it already started.
            if (!m_requestQueue.isStarted()) {
                m_requestQueue.startQueue();
            }
        }
    }

    @Override
    protected void onConnectionDestroyed(ID id) {
        // we have to cancel pending async load requests, but only for the destroyed connection
        final String resource = IDUtils.getResourceId(id);
        // An ID without a resource id leaves the queue untouched.
        if (null != resource)
            m_requestQueue.purgeDocumentRequests(Request.buildDocumentId(resource));
    }

    @Override
    protected void onShutdown() {
        m_requestQueue.destroyQueue();
    }
}
