/*
 * Forwards the "htmlcode" request parameter, wrapped in a JSON object, as a "getHtmlCode" message
 * to the document connection through sendConnectionMessageSynchronously, and returns the reply as
 * the request result.
 */
package com.calralia.office.rest;

import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.ajax.requesthandler.AJAXRequestResult;
import com.calralia.server.ServiceLookup;
import com.calralia.tools.session.ServerSession;

import org.json.JSONException;
import org.json.JSONObject;

public class GetHtmlCodeAction extends DocumentRESTAction
{
    public GetHtmlCodeAction(ServiceLookup servicesDEPRECATED)
    {
       super(null);
	}

    @Override
    public AJAXRequestResult perform(AJAXRequestData request, ServerSession session) {
        final JSONObject requestData = new JSONObject();
        try {
            requestData.put("htmlcode", request.getParameter("htmlcode"));
        } catch (JSONException e) {
        }
        return getAjaxRequestResult(sendConnectionMessageSynchronously(request, session, "getHtmlCode", "document", requestData));
    }
}
