/*
 * Holds a cause as its constant name, so a Cause and its matching text give equal values.
 */
package com.calralia.office.rt2.protocol.value;

import com.calralia.office.rt2.protocol.internal.Cause;

public class RT2CauseType extends RT2ValueType<String> {

    public RT2CauseType(Cause value) {
        super(Cause.toString(value));
    }

    /**
     * Normalises the text through Cause.fromString: "session_invalid" becomes "SESSION_INVALID",
     * and null or unknown text throws UnsupportedOperationException.
     */
    public RT2CauseType(String value) {
        super(Cause.fromString(value).toString());
    }
}
