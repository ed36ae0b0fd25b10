/*
 * Adds two lookup queries to SessiondService, by numeric and string identifier.
 */
package com.calralia.sessiond;

public interface SessiondServiceExtended extends SessiondService {
    public boolean hasForContext(int identifier);
    public boolean isActive(String sessionIdentifier);
}
