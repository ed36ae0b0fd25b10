// Stand-in for the middleware host's AJAXActionService: one action of an AJAX module.
package com.calralia.ajax.requesthandler;

import com.calralia.exception.OXException;
import com.calralia.tools.session.ServerSession;

public interface AJAXActionService {

    AJAXRequestResult perform(AJAXRequestData requestData, ServerSession session) throws OXException;
}
