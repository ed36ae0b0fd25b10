/*
 * Forwards a paste request to a spreadsheet document. The requestdata parameter is parsed as JSON
 * and sent through sendConnectionMessageSynchronously as a "paste" message for "spreadsheet", and
 * the reply is wrapped by getAjaxRequestResult.
 */
package com.calralia.office.rest;

import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.ajax.requesthandler.AJAXRequestResult;
import com.calralia.server.ServiceLookup;
import com.calralia.tools.session.ServerSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link PasteAction} sends the paste request contained in the requestdata
 * to the spreadsheet document and returns its result.
 *
 */
public class PasteAction extends DocumentRESTAction {

	public PasteAction(ServiceLookup servicesDEPRECATED) {
		super(null);
	}

	protected JSONObject getResultDataFromRequestData(AJAXRequestData request, ServerSession session) throws JSONException  {
		// Throws JSONException when the parameter text is not a valid JSON object, which perform
		// catches.
		JSONObject requestData = new JSONObject(request.getParameter("requestdata"));
		return sendConnectionMessageSynchronously(request, session, "paste", "spreadsheet", requestData);
	}

    @Override
    public AJAXRequestResult perform(AJAXRequestData request, ServerSession session) {
		JSONObject resultData = null;

		// If parsing or sending throws a JSONException, resultData stays null and that null is
		// what gets wrapped.
		try {
			resultData = getResultDataFromRequestData(request, session);
		} catch (JSONException e) {
		}

		return getAjaxRequestResult(resultData);
    }
}
