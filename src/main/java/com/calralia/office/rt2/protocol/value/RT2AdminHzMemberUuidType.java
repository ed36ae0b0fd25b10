/*
 * Wraps a UUID as a typed protocol value through the RT2ValueType constructor.
 */
package com.calralia.office.rt2.protocol.value;

import java.util.UUID;

public class RT2AdminHzMemberUuidType extends RT2ValueType<UUID> {

    public RT2AdminHzMemberUuidType(UUID value) {
        super(value);
    }
}
