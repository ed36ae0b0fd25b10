/*
 * Wraps a String as a typed protocol value through the RT2ValueType constructor.
 */
package com.calralia.office.rt2.protocol.value;

public class RT2AuthCodeType extends RT2ValueType<String> {

    public RT2AuthCodeType(String value) {
        super(value);
    }
}
