// Stand-in for the middleware host's ManagementObject: an MBean of the given interface, named by its object name.
package com.calralia.management;

import javax.management.ObjectName;
import javax.management.StandardMBean;

public abstract class ManagementObject<T> extends StandardMBean {

    protected ManagementObject(Class<T> mbeanInterface) {
        super(mbeanInterface, false);
    }

    public abstract ObjectName getObjectName();
}
