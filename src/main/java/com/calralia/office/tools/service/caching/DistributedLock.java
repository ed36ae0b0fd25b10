package com.calralia.office.tools.service.caching;

/**
 * Exposes only the lock's name and how often it has been re-entered.
 */
public interface DistributedLock extends DistributedObject {

    /**
     * Gets how many times the lock is re-entered. How many times a lock is acquired by the owner thread.
     *
     * @return Number of times the lock is re-entered
     */
    long getLockCount();

}
