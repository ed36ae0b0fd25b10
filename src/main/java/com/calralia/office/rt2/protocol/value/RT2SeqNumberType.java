/*
 * Wraps an Integer as a typed protocol value through the RT2ValueType constructor.
 */
package com.calralia.office.rt2.protocol.value;

public class RT2SeqNumberType extends RT2ValueType<Integer> {
    public RT2SeqNumberType(Integer value) {
        super(value);
    }
}
