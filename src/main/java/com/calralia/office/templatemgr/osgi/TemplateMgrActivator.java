/*
 * Bundle activator that publishes a ResourceProvider as the IResourceProvider service when the
 * base class calls activate. It declares no mandatory or optional service imports, since both list
 * methods leave the list empty, and its deactivate hook does nothing.
 */
package com.calralia.office.templatemgr.osgi;

import com.calralia.office.templatemgr.ResourceProvider;
import com.calralia.office.templatemgr.api.IResourceProvider;
import com.calralia.office.tools.logging.LogFactory;
import com.calralia.office.tools.osgi.ActivatorBase;

import java.util.List;

import org.slf4j.Logger;

public class TemplateMgrActivator extends ActivatorBase {

    private static final String SERVICE_NAME = "com.calralia.office.templatemgr";
    private final static Logger LOG = LogFactory.getSlfLog(TemplateMgrActivator.class);

    public TemplateMgrActivator() throws Exception {
        super(SERVICE_NAME);
    }

    @Override
    protected void listMandatoryServiceImports(List<Class<?>> lServices) throws Exception {
    }

    @Override
    protected void listOptionalServiceImports(List<Class<?>> lServices) throws Exception {
    }

    @Override
    protected void activate() throws Exception {
        // A fresh ResourceProvider is created on each activate call.
        registerService(IResourceProvider.class, new ResourceProvider());
    }

    @Override
    protected void deactivate() throws Exception {
    }
}
