/*
 * Holds the one HazelcastInstance for the whole process in a static atomic reference, so code can
 * reach the cluster without it being passed around. A caller stores it once. Readers call
 * optHazelcastInstance, which gives null when none is set, or getHazelcastInstance, which turns
 * that null into a service-unavailable OXException.
 */
package com.calralia.office.hazelcast.access;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.calralia.exception.OXException;
import com.calralia.server.ServiceExceptionCode;

import java.util.concurrent.atomic.AtomicReference;

public class HazelcastAccess {
    private static final AtomicReference<HazelcastInstance> REFERENCE = new AtomicReference<HazelcastInstance>();

    public static void setHazelcastInstance(HazelcastInstance hazelcast) {
        REFERENCE.set(hazelcast);
    }

    public static HazelcastInstance getHazelcastInstance() throws OXException {
        HazelcastInstance hazelcastInstance = optHazelcastInstance();
        if (null == hazelcastInstance) {
            throw ServiceExceptionCode.SERVICE_UNAVAILABLE.create(HazelcastInstance.class.getName());
        }
        return hazelcastInstance;
    }

    public static HazelcastInstance optHazelcastInstance() {
        return REFERENCE.get();
    }

    /**
     * Throws the same OXException as getHazelcastInstance when no instance has been stored yet.
     */
    public static Member getLocalMember() throws OXException {
        return getHazelcastInstance().getCluster().getLocalMember();
    }

    private HazelcastAccess() {
        super();
    }
}
