/*
 * Tests ActivatorBase's lifecycle in an embedded Felix framework that is started before each test
 * and stopped after it. An activator with one mandatory import records each activate and
 * deactivate call in a list. The test uses that list to check that activation waits until the
 * import is registered and is undone when the import is unregistered. A second test checks that
 * the ServiceLookupRegistry returns the imported instance while the activator runs and returns
 * null once it has stopped.
 */
package com.calralia.office.tools.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.calralia.office.tools.EmbeddedFelix;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

class ActivatorBaseTest {

    /**
     * This is a marker service type, so any anonymous instance can be registered under it.
     */
    interface Imported {
    }

    static class ImportingActivator extends ActivatorBase {
        /**
         * Records the callbacks in the order they happen, so it can be compared with the expected
         * lists.
         */
        final List<String> calls = new ArrayList<>();

        ImportingActivator() throws Exception {
            super("test");
        }

        @Override
        protected void listMandatoryServiceImports(List<Class<?>> lServices) {
            lServices.add(Imported.class);
        }

        @Override
        protected void listOptionalServiceImports(List<Class<?>> lServices) {
        }

        @Override
        protected void activate() {
            calls.add("activate");
        }

        @Override
        protected void deactivate() {
            calls.add("deactivate");
        }
    }

    private Felix felix;
    private BundleContext ctx;

    @BeforeEach
    void startFramework() throws Exception {
        // A fresh framework for each test keeps one test's registrations out of the next.
        felix = EmbeddedFelix.start("activator");
        ctx = felix.getBundleContext();
    }

    @AfterEach
    void stopFramework() throws Exception {
        EmbeddedFelix.stop(felix);
    }

    @Test
    void activatesOnlyWhileMandatoryImportIsRegistered() throws Exception {
        ImportingActivator activator = new ImportingActivator();
        activator.start(ctx);
        // No Imported service is registered yet, so activate has not run.
        assertEquals(List.of(), activator.calls);

        // The assert on the next line expects activate to have run by the time registerService
        // returns.
        ServiceRegistration<Imported> registration = ctx.registerService(Imported.class, new Imported() {}, null);
        assertEquals(List.of("activate"), activator.calls);

        // Unregistering the only mandatory import leads to deactivate before unregister returns.
        registration.unregister();
        assertEquals(List.of("activate", "deactivate"), activator.calls);
    }

    @Test
    void serviceLookupRegistryFindsImport() throws Exception {
        Imported service = new Imported() {};
        // The service is registered before start, so the import is already satisfied when the
        // activator starts.
        ctx.registerService(Imported.class, service, null);
        ImportingActivator activator = new ImportingActivator();
        activator.start(ctx);
        try {
            // The assert checks for the very instance that was registered.
            assertSame(service, ServiceLookupRegistry.get().getService(Imported.class));
        } finally {
            activator.stop(ctx);
        }
        // a stopped activator and its services are not found any more
        assertNull(ServiceLookupRegistry.get().getOptionalService(Imported.class));
    }
}
