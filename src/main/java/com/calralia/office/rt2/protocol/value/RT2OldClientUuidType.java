/*
 * Wraps a String, turning null into an empty string, so neither constructor ever passes null on to
 * RT2ValueType.
 */
package com.calralia.office.rt2.protocol.value;

public class RT2OldClientUuidType extends RT2ValueType<String> {

    public RT2OldClientUuidType() {
        super("");
    }

    public RT2OldClientUuidType(String value) {
        super((value == null) ? "" : value);
    }
}
