/*
 * Maps the two causes to and from their string form: toString returns the constant's name, and
 * fromString matches that name without regard to case; any other input, null included, ends in an
 * UnsupportedOperationException.
 */
package com.calralia.office.rt2.protocol.internal;

import org.apache.commons.lang3.StringUtils;

public enum Cause {


    SESSION_INVALID, GARBAGE_COLLECTING;


    public static String toString(Cause cause)
    {
        if (cause == SESSION_INVALID)
            return SESSION_INVALID.toString();
        else if (cause == GARBAGE_COLLECTING)
            return GARBAGE_COLLECTING.toString();

        throw new UnsupportedOperationException("Unknown '" + cause + "' detected.");
    }

    /**
     * Example: "garbage_collecting" yields GARBAGE_COLLECTING, while null never matches either
     * name and so throws.
     */
    public static Cause fromString(String cause)
    {
        if (StringUtils.equalsIgnoreCase(cause, SESSION_INVALID.toString()))
            return SESSION_INVALID;
        else if (StringUtils.equalsIgnoreCase(cause, GARBAGE_COLLECTING.toString()))
            return GARBAGE_COLLECTING;

        throw new UnsupportedOperationException("Unknown '" + cause + "' detected.");
    }
}
