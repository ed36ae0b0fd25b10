// Stand-in for the middleware host's JSlobServiceRegistry: finds the JSlob service of a service id.
package com.calralia.jslob.registry;

import com.calralia.exception.OXException;
import com.calralia.jslob.JSlobService;

public interface JSlobServiceRegistry {

    JSlobService getJSlobService(String serviceId) throws OXException;
}
