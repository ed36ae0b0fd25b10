/*
 * Singleton subclass of AbstractManagementHouseKeeper, created eagerly when the class loads and
 * returned by getInstance.
 */
package com.calralia.office.hazelcast.management;

import com.calralia.management.AbstractManagementHouseKeeper;

public class ManagementHouseKeeper extends AbstractManagementHouseKeeper {

    private static ManagementHouseKeeper instance = new ManagementHouseKeeper();

    public static ManagementHouseKeeper getInstance() {
        return instance;
    }

}
