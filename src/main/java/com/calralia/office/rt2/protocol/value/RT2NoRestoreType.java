/*
 * Wraps a Boolean as a typed protocol value through the RT2ValueType constructor.
 */
package com.calralia.office.rt2.protocol.value;

public class RT2NoRestoreType extends RT2ValueType<Boolean> {

    public RT2NoRestoreType(Boolean value) {
        super(value);
    }
}
