/*
 * Plain holder for an ActiveMQ PooledConnectionFactory; the getter returns the instance given to
 * the constructor.
 */
package com.calralia.office.tools.jms;

import org.apache.activemq.pool.PooledConnectionFactory;

public class PooledConnectionFactoryProxy {

    /**
     * Set once and never checked or replaced, so a null passed in comes back as null.
     */
    private final PooledConnectionFactory pooledConnectionFactory;

    public PooledConnectionFactoryProxy(PooledConnectionFactory pooledConnectionFactory) {
        this.pooledConnectionFactory = pooledConnectionFactory;
    }

    public PooledConnectionFactory getPooledConnectionFactory() {
        return pooledConnectionFactory;
    }
}
