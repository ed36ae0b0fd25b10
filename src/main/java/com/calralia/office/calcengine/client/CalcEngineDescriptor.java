package com.calralia.office.calcengine.client;

// =============================================================================
/**
 * Describes the calc engine client to build (m_eMode) and, once built, where it works
 * (m_sServerURI, filled by describeEnvironment() of the HTTP and local clients).
 */
public class CalcEngineDescriptor {

    //--------------------------------------------------------------------------
    public ECalcEngineMode m_eMode = null;

    //--------------------------------------------------------------------------
    public String m_sServerURI = null;
}
