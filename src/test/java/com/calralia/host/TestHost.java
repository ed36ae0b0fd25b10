package com.calralia.host;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import com.calralia.office.tools.osgi.ServiceLookupRegistry;

/**
 * Starts the host as its main class does, on the shipped settings plus the given lines, with the AJAX API on a free port
 * and the file storage in the given folder, and a Hazelcast member and a JMS broker of its own on other ports.
 */
public final class TestHost {

    public static OfficeHost start(Path dir, String... settings) throws Exception {
        // a server process has one host: the process-wide lookup must not hand out services of an earlier test's host
        Field registry = ServiceLookupRegistry.class.getDeclaredField("m_gSingleton");
        registry.setAccessible(true);
        registry.set(null, null);
        Path file = dir.resolve("office.properties");
        Files.copy(Paths.get("conf/office.properties"), file);
        Files.writeString(file, "\nhost.http.port=0\nhost.filestore.path=" + dir.resolve("files") + "\n" + serverSettings(dir) + String.join("\n", settings)
            + "\n", StandardOpenOption.APPEND);
        return OfficeHost.start(file.toString());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Settings lines for a Hazelcast member alone in a cluster of its own and a JMS broker, on free ports, with managed
     * files in dir.
     */
    public static String serverSettings(Path dir) throws Exception {
        int port = freePort();
        return "host.jms.port=" + freePort() + "\nhost.hazelcast.port=" + port + "\nhost.hazelcast.members=127.0.0.1:" + port + "\nhost.hazelcast.group=test-" + port
            + "\nhost.managedfiles.dir=" + dir.resolve("managed-files") + "\n";
    }
}
