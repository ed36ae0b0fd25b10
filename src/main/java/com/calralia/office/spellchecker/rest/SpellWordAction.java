/*
 * Spell-checks one word in a locale through the ISpellChecker service and returns a JSON object
 * holding the result under spellResult. The object stays empty when the service, the word or the
 * locale is missing.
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
 * {@link SpellWordAction}
 *
 */
public class SpellWordAction implements AJAXActionService {

    public SpellWordAction(ServiceLookup services) {

    }

    @Override
    public AJAXRequestResult perform(AJAXRequestData request, ServerSession session) throws OXException {
        AJAXRequestResult requestResult = new AJAXRequestResult();
        JSONObject spellResult = new JSONObject();

        final String word = request.getParameter("word");
        final String locale = request.getParameter("locale");
        int maxResults = 0;

        // Integer.parseInt also throws NumberFormatException for null, so a missing parameter
        // leaves maxResults at 0.
        try {
            // An absent or non-numeric "maxResults" parameter reports all misspelled words.
            maxResults = Integer.parseInt(request.getParameter("maxResults"));
        } catch (NumberFormatException e) { /* do nothing */ }

        // The checker comes from the global registry on every request, so a missing service yields
        // an empty result rather than an error.
        final ISpellChecker iSpellChecker = ServiceLookupRegistry.get().getService(ISpellChecker.class);
        if (iSpellChecker != null && word != null && locale != null) {
            // A JSONException here is swallowed, leaving the object without spellResult.
            try {
                spellResult.put("spellResult", iSpellChecker.checkSpelling(word, locale, maxResults));
            } catch (JSONException e) { /* do nothing */ }
        }

        requestResult.setResultObject(spellResult);
        return requestResult;
    }

}
