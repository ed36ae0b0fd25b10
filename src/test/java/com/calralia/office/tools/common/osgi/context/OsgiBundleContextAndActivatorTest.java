/*
 * Starts an embedded Felix framework, registers do-nothing JSlobServiceRegistry,
 * IDBasedFileAccessFactory, SessiondService and HazelcastInstance services, and starts
 * ServiceBundleContextAndActivator against its context. It checks that a UserConfigurationFactory
 * is exported and can create a configuration, and that the factory is gone from the registry after
 * the activator stops.
 */
package com.calralia.office.tools.common.osgi.context;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.jslob.registry.JSlobServiceRegistry;
import com.calralia.office.tools.EmbeddedFelix;
import com.calralia.office.tools.service.config.UserConfigurationFactory;
import com.calralia.office.tools.service.config.UserConfigurationHelper;
import com.calralia.office.tools.service.osgi.ServiceBundleContextAndActivator;
import com.hazelcast.core.HazelcastInstance;

import java.lang.reflect.Proxy;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

class OsgiBundleContextAndActivatorTest {

    @Test
    void exportsRegisteredBeanWhileStarted() throws Exception {
        Felix felix = EmbeddedFelix.start("context");
        try {
            BundleContext ctx = felix.getBundleContext();
            // Each lambda returns null for every call, which is enough for the services to be
            // registered and found.
            ctx.registerService(JSlobServiceRegistry.class, id -> null, null);
            ctx.registerService(IDBasedFileAccessFactory.class, session -> null, null);
            ctx.registerService(com.calralia.sessiond.SessiondService.class, sessionId -> null, null);
            // HazelcastInstance has many methods, so a dynamic proxy supplies an instance whose
            // every method returns null.
            ctx.registerService(HazelcastInstance.class, (HazelcastInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HazelcastInstance.class }, (proxy, method, args) -> null), null);
            OsgiBundleContextAndActivator activator = new ServiceBundleContextAndActivator();
            // start() must run before the lookup below, because the factory is exported only while
            // the activator is started.
            activator.start(ctx);

            ServiceReference<UserConfigurationFactory> ref = ctx.getServiceReference(UserConfigurationFactory.class);
            // the exported factory got its bundle context: create() injects through it
            assertNotNull(ctx.getService(ref).create(null, "io.ox/office", UserConfigurationHelper.Mode.WRITE_THROUGH));

            activator.stop(ctx);
            // After stop() the factory must no longer be registered.
            assertNull(ctx.getServiceReference(UserConfigurationFactory.class));
        } finally {
            EmbeddedFelix.stop(felix);
        }
    }
}
