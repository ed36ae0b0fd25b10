/*
 * Publishes a spell checker and its AJAX actions when the bundle starts. The configuration service
 * is declared as a required import so that activate can fetch it, build the checker from it, and
 * register the checker and an AJAX action factory.
 */
package com.calralia.office.spellchecker.osgi;

import com.calralia.config.ConfigurationService;
import com.calralia.office.spellchecker.api.ISpellChecker;
import com.calralia.office.spellchecker.rest.SpellCheckerActionFactory;
import com.calralia.office.tools.logging.LogFactory;
import com.calralia.office.tools.osgi.ActivatorBase;
import com.calralia.spellchecker.hunspell.SpellChecker;

import java.util.List;

import org.slf4j.Logger;

public class SpellCheckerActivator extends ActivatorBase {

	/**
	 * Name under which the AJAX action factory is added to the global tracker in activate.
	 */
	private static final String AJAX_MODULE_ID = "spellchecker";
	private static final String SERVICE_NAME = "com.calralia.office.spellchecker";

	private static final Logger LOG = LogFactory.getSlfLog(SpellCheckerActivator.class);

    public SpellCheckerActivator() throws Exception {
		super(SERVICE_NAME);
	}

	@Override
    protected void listMandatoryServiceImports(List<Class<?>> lServices) throws Exception {
		// Declared here because activate fetches this service with getService and passes it to the
		// checker's constructor.
		lServices.add(ConfigurationService.class);
    }

	@Override
	protected void listOptionalServiceImports(List<Class<?>> lServices) throws Exception { //-NOSONAR
	}

	@Override
    protected void activate() throws Exception {
        final ConfigurationService config = getService(ConfigurationService.class);

        // spellchecker
        final SpellChecker checker = new SpellChecker(config);
		// Registered under the interface type, so consumers look it up by ISpellChecker rather
		// than by the concrete class.
		registerService(ISpellChecker.class, checker);

		// ajax
		final SpellCheckerActionFactory ajaxModule = new SpellCheckerActionFactory(null);
		// add this module to the 'global' AJAX tracker
		registerAJAXModule(ajaxModule, AJAX_MODULE_ID, true);
	}

	@Override
	protected void deactivate() throws Exception {
    }
}
