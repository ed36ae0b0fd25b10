/*
 * Holds one lazily created instance that hands out the service lookup for the calc engine code. A
 * lookup set through setServiceLookup() is preferred. While none is set, or after it is set back
 * to null, every accessServiceLookup() call falls through to ServiceLookupRegistry.get().
 */
package com.calralia.office.calcengine.client;

import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;

// =============================================================================
/**
 * Where the calc engine code finds the host services. Without a lookup set through
 * setServiceLookup() it uses the process-wide ServiceLookupRegistry.
 */
public class CalcEngineContext {

    //--------------------------------------------------------------------------
    private CalcEngineContext() {
    }

    //--------------------------------------------------------------------------
    public static synchronized CalcEngineContext get() {
        // The singleton is created on the first call, and the static synchronized keeps concurrent
        // first callers from building two instances.
        if (m_gSingleton == null) {
            m_gSingleton = new CalcEngineContext();
        }
        return m_gSingleton;
    }

    //--------------------------------------------------------------------------
    public synchronized void setServiceLookup(ServiceLookup iServiceLookup) {
        m_iServiceLookup = iServiceLookup;
    }

    //--------------------------------------------------------------------------
    public synchronized ServiceLookup accessServiceLookup() {
        // Nothing is cached here, so the registry is asked again on each call while no lookup is
        // set.
        if (m_iServiceLookup == null) {
            return ServiceLookupRegistry.get();
        }
        return m_iServiceLookup;
    }

    //--------------------------------------------------------------------------
    private static CalcEngineContext m_gSingleton = null;

    //--------------------------------------------------------------------------
    private ServiceLookup m_iServiceLookup = null;
}
