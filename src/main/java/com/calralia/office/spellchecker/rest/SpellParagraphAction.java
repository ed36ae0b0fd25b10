/*
 * Spell-checks one paragraph per request by reading the "paragraph" request parameter as JSON
 * array text and handing the parsed array to the registered ISpellChecker. The checker's answer is
 * wrapped under the key "spellResult". A result object is always returned: it is an empty JSON
 * object when the parameter is missing, fails to parse, or no checker is registered.
 */
package com.calralia.office.spellchecker.rest;

import com.calralia.ajax.requesthandler.AJAXActionService;
import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.ajax.requesthandler.AJAXRequestResult;
import com.calralia.exception.OXException;
import com.calralia.office.spellchecker.api.ISpellChecker;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;
import com.calralia.tools.session.ServerSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link SpellParagraphAction}
 *
 */
public class SpellParagraphAction implements AJAXActionService {

    public SpellParagraphAction(ServiceLookup services) {

    }

    @Override
    public AJAXRequestResult perform(AJAXRequestData request, ServerSession session) throws OXException {
        AJAXRequestResult requestResult = new AJAXRequestResult();
        JSONObject spellResult = new JSONObject();

        request.getData();
        JSONArray para = null;

        try {
            // The "paragraph" parameter must be JSON array text; if it is missing or does not
            // parse, para stays null and no check is run.
            final String paragraph = request.getParameter("paragraph");
            if (null != paragraph)
                para = new JSONArray(paragraph);
        } catch (JSONException e) { /* do nothing */ }

        // Looked up on every request, so a checker registered or removed at runtime is seen at
        // once; null when none is registered.
        final ISpellChecker iSpellChecker = ServiceLookupRegistry.get().getService(ISpellChecker.class);
        // If either value is missing, the step is skipped and the response falls back to the empty
        // object.
        if (iSpellChecker != null && para != null) {
            try {
                // A JSONException here is swallowed and also leaves spellResult empty.
                spellResult.put("spellResult", iSpellChecker.checkParagraphSpelling(para));
            } catch (JSONException e1) { /* do nothing */ }
        }

        // Callers get an empty object rather than an error when no check ran.
        requestResult.setResultObject(spellResult);
        return requestResult;
    }

}
