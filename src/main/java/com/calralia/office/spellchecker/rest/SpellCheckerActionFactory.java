/*
 * Routes spell-checker request names to their handlers: the constructor builds one handler each
 * for "spellword", "spellparagraph", "spellwordreplacements" and "supportedlocales", and the
 * request framework then asks createActionService for a handler by name. Every call returns the
 * same shared instance, and every handler is built with a null lookup argument.
 */
package com.calralia.office.spellchecker.rest;

import com.calralia.ajax.requesthandler.AJAXActionService;
import com.calralia.ajax.requesthandler.AJAXActionServiceFactory;
import com.calralia.server.ServiceLookup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link SpellCheckerActionFactory}
 *
 */
public class SpellCheckerActionFactory implements AJAXActionServiceFactory {

    /**
     * Keyed by action name; filled only in the constructor and not changed afterwards.
     */
    private final Map<String, AJAXActionService> actions;

    /**
     * Initializes a new {@link SpellCheckerActionFactory}.
     */
    public SpellCheckerActionFactory(final ServiceLookup services) {
        super();
        actions = new HashMap<String, AJAXActionService>(2);
        // The shown handlers ignore this argument and fetch the spell checker from
        // ServiceLookupRegistry on each request.
        actions.put("spellword", new SpellWordAction(/* servicesDEPRECATED */ null));
        actions.put("spellparagraph", new SpellParagraphAction(/* servicesDEPRECATED */ null));
        actions.put("spellwordreplacements", new SpellWordReplacementsAction(/* servicesDEPRECATED */ null));
        actions.put("supportedlocales", new SupportedLocalesAction(/* servicesDEPRECATED */ null));
    }

    /* (non-Javadoc)
     * @see com.calralia.ajax.requesthandler.AJAXActionServiceFactory#createActionService(java.lang.String)
     */
    @Override
    public AJAXActionService createActionService(final String action) {
        // Yields null for any name other than the four registered ones.
        return actions.get(action);
    }

    /* (non-Javadoc)
     * @see com.calralia.ajax.requesthandler.AJAXActionServiceFactory#getSupportedServices()
     */
    @Override
    public Collection<? extends AJAXActionService> getSupportedServices() {
        // A read-only view, so callers cannot remove handlers from the map.
        return Collections.unmodifiableCollection(actions.values());
    }

}
