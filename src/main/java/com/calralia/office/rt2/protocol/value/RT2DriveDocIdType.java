/*
 * Wraps a String as a typed protocol value through the RT2ValueType constructor.
 */
package com.calralia.office.rt2.protocol.value;

public class RT2DriveDocIdType extends RT2ValueType<String> {

    public RT2DriveDocIdType(String value) {
        super(value);
    }

}
