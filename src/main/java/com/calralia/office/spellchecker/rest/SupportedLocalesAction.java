/*
 * Reports which locales the registered ISpellChecker supports, under the key "SupportedLocales" in
 * a JSON object. If no checker is registered, or storing the value throws a JSONException, an
 * empty JSON object is returned instead of an error.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link SupportedLocalesAction}
 *
 */
public class SupportedLocalesAction implements AJAXActionService {


    public SupportedLocalesAction(ServiceLookup services) {

    }

    @Override
    public AJAXRequestResult perform(AJAXRequestData request, ServerSession session) throws OXException {
        AJAXRequestResult requestResult = new AJAXRequestResult();
        JSONObject spellResult = new JSONObject();
        // Fetched per request from the registry; null when no spell checker service is registered.
        final ISpellChecker iSpellChecker = ServiceLookupRegistry.get().getService(ISpellChecker.class);
        if (iSpellChecker != null) {
            try {
                spellResult.put("SupportedLocales", iSpellChecker.getSupportedLocales());
            } catch (JSONException e) { /* do nothing */ }
        }
        // Set in every case, so the framework always receives an object, possibly empty.
        requestResult.setResultObject(spellResult);
        return requestResult;
    }

}
