/*
 * Checks that a user configuration helper reads and writes JSON values by slash-separated path in
 * a per-user JSlob, inside an embedded test host. A JSlobImporter is started on the host's bundle
 * context before any helper is created, and it is stopped before the host in the finally block.
 * The test compares a write-back helper, whose writes reach another helper only after flushCache,
 * with a write-through helper, and it checks that a second user does not see the first user's
 * values.
 */
package com.calralia.office.tools.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.host.HostSessiondService;
import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.jslob.JSlobService;
import com.calralia.office.tools.config.UserConfigurationHelper.Mode;
import com.calralia.office.tools.osgi.ActivatorBase;
import com.calralia.session.Session;
import com.calralia.sessiond.SessiondService;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

class UserConfigurationHelperTest {

    /**
     * Stands in for the realtime bundle's activator, which is not in the tree: it imports the JSlob service that the
     * helper looks up through the ServiceLookupRegistry.
     */
    static class JSlobImporter extends ActivatorBase {
        JSlobImporter() throws Exception {
            super("jslob-importer");
        }

        @Override
        protected void listMandatoryServiceImports(List<Class<?>> services) {
            // Listing JSlobService as mandatory means the activator comes up only once the host
            // has registered that service, as ActivatorBaseTest shows.
            services.add(JSlobService.class);
        }

        @Override
        protected void listOptionalServiceImports(List<Class<?>> services) {
        }

        @Override
        protected void activate() {
        }

        @Override
        protected void deactivate() {
        }
    }

    @Test
    void valuesByPathPerUser(@TempDir Path dir) throws Exception {
        // Bob is declared with a password, an id and a context, while anna has no settings here
        // yet still logs in below.
        OfficeHost host = TestHost.start(dir, "host.user.bob.password=bob", "host.user.bob.id=4", "host.user.bob.context=1");
        BundleContext context = host.getBundleContext();
        JSlobImporter importer = new JSlobImporter();
        // This runs before the helpers are constructed, so the JSlob service is already imported
        // when they look it up.
        importer.start(context);
        try {
            HostSessiondService sessions = (HostSessiondService) context.getService(context.getServiceReference(SessiondService.class));
            Session anna = sessions.login("anna", "anna");
            UserConfigurationHelper back = new UserConfigurationHelper(null, anna, "io.ox/office", Mode.WRITE_BACK);
            // The "module" object has to exist before "module/name" can be written, because a path
            // walk stops at the first missing step.
            assertTrue(back.setValue("module", new JSONObject()) && back.setValue("module/name", "anna"));
            UserConfigurationHelper through = new UserConfigurationHelper(null, anna, "io.ox/office", Mode.WRITE_THROUGH);
            // The value is null because the write-back helper still holds its writes in its own
            // cache.
            assertNull(through.getString("module/name"));
            assertTrue(back.flushCache());
            assertEquals("anna", through.getString("module/name"));

            // a missing step ends the walk, though "module/name" exists at the root
            assertTrue(through.setValue("name", "root"));
            assertNull(through.getString("nosuch/module/name"));
            assertFalse(through.setValue("nosuch/module/name", "x"));
            // The failed write left the existing value at "module/name" untouched.
            assertEquals("anna", through.getString("module/name"));

            // Bob uses the same JSlob name and path but reads null, so values are kept apart per
            // user.
            assertNull(new UserConfigurationHelper(null, sessions.login("bob", "bob"), "io.ox/office", Mode.WRITE_THROUGH).getString("module/name"));
        } finally {
            // The activator is stopped first, the reverse of the order in which things were
            // started.
            importer.stop(context);
            host.stop();
        }
    }
}
