// Stand-in for the middleware host's ExtendableAJAXActionServiceFactory: an AJAX module other bundles may add actions to.
package com.calralia.ajax.requesthandler;

public interface ExtendableAJAXActionServiceFactory extends AJAXActionServiceFactory {
}
