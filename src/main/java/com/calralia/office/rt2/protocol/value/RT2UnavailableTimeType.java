/*
 * Wraps a Long as a typed protocol value through the RT2ValueType constructor.
 */
package com.calralia.office.rt2.protocol.value;

public class RT2UnavailableTimeType extends RT2ValueType<Long> {

    public RT2UnavailableTimeType(Long unavailableTime) {
        super(unavailableTime);
    }

}
