/*
 * Wraps a message id string; the no-argument constructor makes a fresh random UUID in text form
 * for each new instance.
 */
package com.calralia.office.rt2.protocol.value;

import java.util.UUID;

public class RT2MessageIdType extends RT2ValueType<String> {
    public RT2MessageIdType() {
        super(UUID.randomUUID().toString());
    }

    public RT2MessageIdType(String value) {
        super(value);
    }

}
