/*
 * Returns the ISpellChecker service's replacement suggestions for one word in a locale, under
 * spellResult in a JSON object.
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
 * {@link SpellWordReplacementsAction}
 *
 */
public class SpellWordReplacementsAction implements AJAXActionService {

    public SpellWordReplacementsAction(ServiceLookup services) {

    }

    @Override
    public AJAXRequestResult perform(AJAXRequestData request, ServerSession session) throws OXException {
        AJAXRequestResult requestResult = new AJAXRequestResult();
        JSONObject spellResult = new JSONObject();

        final String word = request.getParameter("word");
        final String locale = request.getParameter("locale");

        // The checker is looked up from the global registry on each request; without it, or
        // without word or locale, the result is an empty JSON object rather than an error.
        final ISpellChecker iSpellChecker = ServiceLookupRegistry.get().getService(ISpellChecker.class);
        if (iSpellChecker != null && word != null && locale != null) {
            // A JSONException is swallowed, so in that case the reply is the empty object too.
            try {
                spellResult.put("spellResult", iSpellChecker.suggestReplacements(word, locale));
            } catch (JSONException e) { /* do nothing */ }
        }

        // Both paths reach this line, so the caller always gets a result object, never a null one.
        requestResult.setResultObject(spellResult);
        return requestResult;
    }

}
