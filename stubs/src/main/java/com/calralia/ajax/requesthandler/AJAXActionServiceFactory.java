// Stand-in for the middleware host's AJAXActionServiceFactory: an AJAX module, registered with its "module" property.
package com.calralia.ajax.requesthandler;

import java.util.Collection;

import com.calralia.exception.OXException;

public interface AJAXActionServiceFactory {

    AJAXActionService createActionService(String action) throws OXException;

    Collection<? extends AJAXActionService> getSupportedServices();
}
