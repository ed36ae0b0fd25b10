package com.calralia.office.calcengine.client;

import org.apache.commons.lang.StringUtils;

// =============================================================================
/**
 * The ways a calc engine client can be built (see CalcEngineClientFactory). The string form is
 * the value of the configuration key calcengine.mode.
 */
public enum ECalcEngineMode {

    E_NATIVE("native"),
    E_INLINE("inline"),
    E_LOCAL("local"),
    E_HTTP("http"),
    E_HTTP_CLIENT("http-client"),
    E_HTTP_CLIENT_SIMPLE("http-client-simple"),
    E_HTTP_SERVER("http-server"),
    E_JMS("jms"),
    E_JMS_CLIENT("jms-client"),
    E_JMS_SERVER("jms-server"),
    E_SIMULATOR("simulator");

    //--------------------------------------------------------------------------
    private ECalcEngineMode(String sMode) {
        m_sMode = sMode;
    }

    //--------------------------------------------------------------------------
    /**
     * A null or empty value gives eDefault; an unknown value throws.
     */
    public static ECalcEngineMode fromString(String sMode, ECalcEngineMode eDefault) throws Exception {

        if (StringUtils.isEmpty(sMode)) {
            return eDefault;
        }

        for (ECalcEngineMode eMode : values()) {
            if (StringUtils.equalsIgnoreCase(StringUtils.trim(sMode), eMode.m_sMode)) {
                return eMode;
            }
        }

        throw new UnsupportedOperationException("No support for '" + sMode + "' implemented yet.");
    }

    //--------------------------------------------------------------------------
    @Override
    public String toString() {
        return m_sMode;
    }

    //--------------------------------------------------------------------------
    private final String m_sMode;
}
