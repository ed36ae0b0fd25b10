/*
 * Creates a Connection for a realtime ID, or throws RealtimeException on failure.
 */
package com.calralia.office.realtime.impl;

import com.calralia.realtime.exception.RealtimeException;
import com.calralia.realtime.packet.ID;

public interface IConnectionFactory {
    Connection createConnectionInstance(ID id) throws RealtimeException;
}
