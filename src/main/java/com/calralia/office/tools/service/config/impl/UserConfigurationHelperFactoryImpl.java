/*
 * Builds UserConfigurationHelperImpl instances that all share one JSlobService. Calls must come in
 * this order: the registry is autowired, afterPropertiesSet resolves the service, and
 * setApplicationContext supplies the bundle context. Only then can create run, because it hands
 * each new helper to that bundle context for dependency injection before returning it.
 */
package com.calralia.office.tools.service.config.impl;

import com.calralia.jslob.JSlobService;
import com.calralia.jslob.registry.JSlobServiceRegistry;
import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;
import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAware;
import com.calralia.office.tools.service.config.UserConfigurationFactory;
import com.calralia.office.tools.service.config.UserConfigurationHelper;
import com.calralia.session.Session;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RegisteredService(registeredClass=UserConfigurationFactory.class)
@Service
public class UserConfigurationHelperFactoryImpl implements UserConfigurationFactory, OsgiBundleContextAware, InitializingBean {

    private OsgiBundleContextAndActivator bundleContext;

    @Autowired
    private JSlobServiceRegistry jslobServiceRegistry;

    private JSlobService jslobService;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Resolved once; every helper created after this shares the same service. A helper given a
        // null service reads null values and loads no tree.
        jslobService = jslobServiceRegistry.getJSlobService("com.calralia.jslob.config");
    }

    @Override
    public UserConfigurationHelper create(Session session, String rootPath, UserConfigurationHelper.Mode mode) {
        final UserConfigurationHelperImpl res = new UserConfigurationHelperImpl(jslobService, session, rootPath, mode);
        // bundleContext must already be set here, or this call throws a NullPointerException.
        bundleContext.injectDependencies(new Object[] { res });
        return res;
    }

    @Override
    public void setApplicationContext(OsgiBundleContextAndActivator bundleCtx) {
        bundleContext = bundleCtx;
    }
}
