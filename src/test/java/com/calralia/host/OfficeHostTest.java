/*
 * Starts a whole host with its own JMS broker on a free port. Over HTTP it then checks that every
 * bundle started, that the user configuration service is registered, that a wrong password is
 * refused and a right one yields a session, and that an unknown module is refused. The host is
 * stopped in finally, so a failing assertion still releases its ports and broker.
 */
package com.calralia.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calralia.office.tools.service.config.UserConfigurationFactory;

class OfficeHostTest {

    @Test
    void startsBundlesAndServesTheApi(@TempDir Path dir) throws Exception {
        OfficeHost host = TestHost.startWithBroker(dir, "hosttest", TestHost.freePort());
        try {
            assertEquals(OfficeHost.BUNDLES.length, host.started.size());
            assertNotNull(host.getBundleContext().getServiceReference(UserConfigurationFactory.class));
            String api = "http://127.0.0.1:" + host.getPort() + "/api/";
            assertEquals("LOGIN_FAILED", get(api + "login?action=login&name=anna&password=wrong").getString("code"));
            String session = get(api + "login?action=login&name=anna&password=anna").getString("session");
            // Uses the session from the good login, so this request differs from a valid one only
            // in its module.
            assertEquals("UNKNOWN_MODULE", get(api + "nosuch?action=any&session=" + session).getString("code"));
        } finally {
            host.stop();
        }
    }

    /**
     * Reads the whole body as UTF-8 JSON. URL.openStream throws on an HTTP error status, so this
     * helper only serves answers with a success status.
     */
    private static JSONObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
