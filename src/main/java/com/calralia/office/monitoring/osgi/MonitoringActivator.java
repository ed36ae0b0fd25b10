/*
 * Publishes an OfficeMonitoring MBean, built around a fresh Statistics object, through the
 * ManagementService when the bundle activates, and withdraws it on deactivation. ManagementService
 * is listed as a mandatory import, and both lifecycle methods fetch it with getService. activate
 * stores the MBean and its ObjectName in fields that deactivate later reads to shut the MBean down
 * and unregister it.
 */
package com.calralia.office.monitoring.osgi;

import com.calralia.management.ManagementService;
import com.calralia.office.monitoring.OfficeMonitoring;
import com.calralia.office.tools.logging.LogFactory;
import com.calralia.office.tools.monitoring.Statistics;
import com.calralia.office.tools.osgi.ActivatorBase;

import java.util.List;

import javax.management.ObjectName;

import org.slf4j.Logger;

public class MonitoringActivator extends ActivatorBase {

    static private final String SERVICE_NAME = "com.calralia.office.monitoring";
    static private final Logger LOG = LogFactory.getSlfLog(MonitoringActivator.class);

    public MonitoringActivator() throws Exception {
        super(SERVICE_NAME);
    }

    @Override
    protected void listMandatoryServiceImports(List<Class<?>> lServices) throws Exception {
        // Listed as mandatory because activate and deactivate both call getService for this type.
        lServices.add(ManagementService.class);
    }

    @Override
    protected void listOptionalServiceImports(List<Class<?>> lServices) throws Exception {
        // nothing to do
    }

    @Override
    protected void activate() throws Exception {
        final Statistics statistics = new Statistics();
        final String className = OfficeMonitoring.class.getName();
        final int pos = className.lastIndexOf('.');
        // Strips the package to keep the simple class name, e.g.
        // "com.calralia.office.monitoring.OfficeMonitoring" becomes "OfficeMonitoring"; a name
        // without a dot is used as is.
        final String objectName = (-1==pos) ? className : className.substring(pos+1);

        // Yields "com.calralia.office:name=OfficeMonitoring"; deactivate unregisters by this
        // stored name.
        m_officeMonitoringMBeanObjectName = new ObjectName("com.calralia.office", "name", objectName);
        // Kept in a field so deactivate can call shutdown on the same instance that was
        // registered.
        m_officeMonitoringMBean = new OfficeMonitoring(statistics);

        final  ManagementService managementService = getService(ManagementService.class);
        managementService.registerMBean(m_officeMonitoringMBeanObjectName, m_officeMonitoringMBean);
    }

    @Override
    protected void deactivate() throws Exception {
        // The field is still null if activate never reached the MBean's construction, so shutdown
        // is skipped then.
        if (null != m_officeMonitoringMBean)
            m_officeMonitoringMBean.shutdown();

        final  ManagementService managementService = getService(ManagementService.class);
        managementService.unregisterMBean(m_officeMonitoringMBeanObjectName);
    }

    /**
     * Both fields stay null until activate assigns them.
     */
    protected OfficeMonitoring m_officeMonitoringMBean = null;
    protected ObjectName m_officeMonitoringMBeanObjectName = null;
}
