/*
 * Base for services that read a distributed map through the injected caching facade and map-name
 * disposer.
 */
package com.calralia.office.hazelcast.core.doc;

import com.calralia.office.tools.service.caching.CachingFacade;
import com.calralia.office.tools.service.caching.DistributedMapnameDisposer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class HazelcastDocService implements InitializingBean {

    @Autowired
    protected CachingFacade cachingFacade;

    @Autowired
    protected DistributedMapnameDisposer distributedMapnameDisposer;

    /**
     * Null until a subclass assigns it in afterPropertiesSet, so no map lookup should run before
     * then.
     */
    protected String mapIdentifier;
}
