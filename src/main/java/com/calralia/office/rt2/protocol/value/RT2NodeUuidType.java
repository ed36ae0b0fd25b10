/*
 * Wraps a UUID as a typed protocol value through the RT2ValueType constructor.
 */
package com.calralia.office.rt2.protocol.value;

import java.util.UUID;

public class RT2NodeUuidType extends RT2ValueType<UUID> {

    public RT2NodeUuidType(UUID value) {
        super(value);
    }
}
