/*
 * Wraps a list of client uid values as one protocol value.
 */
package com.calralia.office.rt2.protocol.value;

import java.util.Arrays;
import java.util.List;

public class RT2RecipientListType extends RT2ValueType<List<RT2CliendUidType>> {

    public RT2RecipientListType(List<RT2CliendUidType> value) {
        super(value);
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array, so later writes to that
     * array show through the list.
     */
    public RT2RecipientListType(RT2CliendUidType ... recipiens) {
        this(Arrays.asList(recipiens));
    }
}
