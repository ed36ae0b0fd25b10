package com.calralia.office.realtime.impl.calc;

import com.calralia.office.realtime.impl.DocumentConnection;
import com.calralia.realtime.packet.ID;
import com.calralia.realtime.util.ActionHandler;
import com.calralia.server.ServiceLookup;

/**
 * The realtime connection of a spreadsheet document. So far only what its component needs: the document connection
 * with the component's load queue; the spreadsheet handlers (loading, calculation) are not here yet.
 */
public class CalcConnection extends DocumentConnection {

    private static final ActionHandler m_handler = new ActionHandler(CalcConnection.class);

    private final AsyncLoadRequestQueue m_requestQueue;

    public CalcConnection(ServiceLookup servicesDEPRECATED, ID id, AsyncLoadRequestQueue requestQueue, String componentID) {
        super(null, id, m_handler, componentID);
        m_requestQueue = requestQueue;
    }
}
