/*
 * Converts document states to and from the lowercase strings held in STR_OFFLINE and STR_ONLINE,
 * matching input text without regard to case.
 */
package com.calralia.office.rt2.protocol.internal;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Internal class which represents the possible document states of a document.
 *
 */
public enum EDocState {
    E_OFFLINE,
    E_ONLINE;

    public static final String STR_OFFLINE = "offline";
    public static final String STR_ONLINE = "online";

    public static String toString(EDocState eState) {
        if (eState == E_OFFLINE)
            return STR_OFFLINE;
        else if (eState == E_ONLINE)
            return STR_ONLINE;

        throw new UnsupportedOperationException("No support for '" + eState + "' implemented yet.");
    }

    /**
     * Example: "Online" or "ONLINE" yields E_ONLINE; null, empty or any other text throws
     * UnsupportedOperationException, just as toString throws for a null state.
     */
    public static EDocState fromString(String sState) {
        if (StringUtils.equalsIgnoreCase(sState, STR_OFFLINE))
            return E_OFFLINE;
        else if (StringUtils.equalsIgnoreCase(sState, STR_ONLINE))
            return E_ONLINE;

        throw new UnsupportedOperationException("No support for '" + sState + "' implemented yet.");
    }
}
