/*
 * Common base type; its one method returns the distributed object's name.
 */
package com.calralia.office.tools.service.caching;

public interface DistributedObject {

    public String getName();

}
