/*
 * Wraps a String as a typed protocol value through the RT2ValueType constructor.
 */
package com.calralia.office.rt2.protocol.value;

public class RT2AdminIdType extends RT2ValueType<String> {

    public RT2AdminIdType(String value) {
        super(value);
    }
}
