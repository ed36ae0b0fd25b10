// Stand-in for the middleware host's ContextService: the contexts (tenants) users belong to; bundles only require it to be there.
package com.calralia.context;

public interface ContextService {
}
