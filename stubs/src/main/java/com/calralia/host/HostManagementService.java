// Stand-in for the middleware host's JMX management service: MBeans go to the platform MBean server.
package com.calralia.host;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

import com.calralia.exception.OXException;
import com.calralia.management.ManagementService;

public class HostManagementService implements ManagementService {

    @Override
    public void registerMBean(ObjectName objectName, Object mbean) throws OXException {
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, objectName);
        } catch (JMException e) {
            throw new OXException("Failed to register MBean " + objectName, e);
        }
    }

    @Override
    public void unregisterMBean(ObjectName objectName) throws OXException {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        } catch (JMException e) {
            throw new OXException("Failed to unregister MBean " + objectName, e);
        }
    }
}
