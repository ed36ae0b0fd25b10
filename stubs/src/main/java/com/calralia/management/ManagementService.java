// Stand-in for the middleware host's ManagementService: registers MBeans with the host's JMX server.
package com.calralia.management;

import javax.management.ObjectName;

import com.calralia.exception.OXException;

public interface ManagementService {

    void registerMBean(ObjectName objectName, Object mbean) throws OXException;

    void unregisterMBean(ObjectName objectName) throws OXException;
}
