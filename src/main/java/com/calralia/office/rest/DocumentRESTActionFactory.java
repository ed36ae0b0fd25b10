package com.calralia.office.rest;

import com.calralia.ajax.requesthandler.AJAXActionService;
import com.calralia.ajax.requesthandler.AJAXActionServiceFactory;
import com.calralia.office.document.EmptyDocumentCache;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.server.ServiceLookup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The document actions of the AJAX module "office", each named after its class. The actions that create documents
 * share one cache of empty documents; the file action serves the resources of one resource manager.
 */
public class DocumentRESTActionFactory implements AJAXActionServiceFactory {

    private final Map<String, AJAXActionService> actions = new HashMap<>();

    private final GetOperationsAction getOperationsAction;

    public DocumentRESTActionFactory(ServiceLookup services) {
        final EmptyDocumentCache defaultDocCache = new EmptyDocumentCache();
        final ResourceManager resourceManager = new ResourceManager();
        getOperationsAction = new GetOperationsAction(null);
        add(getOperationsAction);
        add(new CreateDefaultDocumentAction(null, defaultDocCache));
        add(new GetFileAction(null, resourceManager));
        add(new GetHtmlCodeAction(null));
        add(new PasteAction(null));
        add(new QueryAction(null));
        add(new PrefetchOfficePartsAction(null, defaultDocCache));
    }

    private void add(AJAXActionService action) {
        actions.put(action.getClass().getSimpleName().replaceFirst("Action$", "").toLowerCase(), action);
    }

    @Override
    public AJAXActionService createActionService(String action) {
        return actions.get(action);
    }

    @Override
    public Collection<? extends AJAXActionService> getSupportedServices() {
        return Collections.unmodifiableCollection(actions.values());
    }

    /**
     * Stops the background loads of the operations action.
     */
    public void shutdown() {
        getOperationsAction.shutdown();
    }
}
