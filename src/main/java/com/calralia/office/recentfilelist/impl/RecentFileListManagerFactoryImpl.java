/*
 * Builds a recent file list manager for each session, using the bundle context it was handed to
 * wire up the new instance before returning it.
 */
package com.calralia.office.recentfilelist.impl;

import com.calralia.office.recentfilelist.RecentFileListManager;
import com.calralia.office.recentfilelist.RecentFileListManagerFactory;
import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;
import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAware;
import com.calralia.session.Session;

import org.springframework.stereotype.Service;

@Service
@RegisteredService(registeredClass=RecentFileListManagerFactory.class)
public class RecentFileListManagerFactoryImpl implements RecentFileListManagerFactory, OsgiBundleContextAware {

    /**
     * This is set through setApplicationContext, and create relies on it being set before it is
     * first called.
     */
    private OsgiBundleContextAndActivator bundleCtx;

    @Override
    public RecentFileListManager create(Session session) {
        RecentFileListManagerImpl res = new RecentFileListManagerImpl(session);
        // Dependencies are injected first, so that afterPropertiesSet runs on a fully wired
        // instance.
        bundleCtx.injectDependencies(res);
        res.afterPropertiesSet();
        return res;
    }

    @Override
    public void setApplicationContext(OsgiBundleContextAndActivator bundleCtx) {
        this.bundleCtx = bundleCtx;
    }

}
