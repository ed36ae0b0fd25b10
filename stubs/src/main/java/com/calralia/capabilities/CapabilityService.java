// Stand-in for the middleware host's CapabilityService: the capabilities (permitted features) of a session's user.
package com.calralia.capabilities;

import com.calralia.exception.OXException;
import com.calralia.session.Session;

public interface CapabilityService {

    CapabilitySet getCapabilities(Session session) throws OXException;
}
