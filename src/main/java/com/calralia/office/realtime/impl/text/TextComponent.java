/*
 * Hands out text-document connections under the fixed component id "text", refusing a new
 * connection when no load limiter is set or the limiter reports no room; the lifecycle hooks do
 * nothing.
 */
package com.calralia.office.realtime.impl.text;

import com.calralia.office.realtime.impl.Connection;
import com.calralia.office.realtime.impl.ConnectionComponent;
import com.calralia.realtime.exception.RealtimeException;
import com.calralia.realtime.exception.RealtimeExceptionCodes;
import com.calralia.realtime.packet.ID;
import com.calralia.server.ServiceLookup;

public class TextComponent extends ConnectionComponent {
    
    private final static String componentID = "text";

    public TextComponent(final ServiceLookup servicesDEPRECATED) {
        super(null, componentID);
    }

    @Override
    protected void onConnectionCreated(ID owner) {
    }

    @Override
    protected void onConnectionDestroyed(ID owner) {
    }

    @Override
    protected void onShutdown() {
    }

    @Override
    public Connection createConnectionInstance(ID owner) throws RealtimeException {
        // A missing limiter and an exhausted limiter both lead to the same creation-denied error,
        // built from the owner id, so no connection is created unless a limiter exists and allows
        // it.
        if (null == limitLoadFactor) {
            throw RealtimeExceptionCodes.COMPONENT_HANDLE_CREATION_DENIED.create(owner);
        }
        if (!limitLoadFactor.canCreateNewInstance()) {
            throw RealtimeExceptionCodes.COMPONENT_HANDLE_CREATION_DENIED.create(owner);
        }
        return new TextConnection(getServiceLookup(), owner, componentID);
    }

}
