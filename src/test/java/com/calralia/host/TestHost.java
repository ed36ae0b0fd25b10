package com.calralia.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;

import org.json.JSONObject;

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

    /**
     * Starts the host with its JMS broker on the given port, which the DCS table of the test database lists alone (under
     * the given id), so that rt2 connects to it.
     */
    public static OfficeHost startWithBroker(Path dir, String id, int port, String... settings) throws Exception {
        String url = "jdbc:mysql://127.0.0.1:3306/office_test";
        try (Connection connection = DriverManager.getConnection(url, "office", "office"); Statement statement = connection.createStatement()) {
            statement.execute(Files.readString(Paths.get("conf/dcs.sql")));
            statement.execute("DELETE FROM DCS");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO DCS (ID, Host, Interface, JMSPort, UseSSL) VALUES (?, '127.0.0.1', 'lo', ?, FALSE)")) {
                insert.setString(1, id);
                insert.setInt(2, port);
                insert.executeUpdate();
            }
        }
        String[] all = Arrays.copyOf(settings, settings.length + 2);
        all[settings.length] = "host.jms.port=" + port;
        all[settings.length + 1] = "com.calralia.dcs.client.database.connectionURL=" + url;
        return start(dir, all);
    }

    public static int freePort() throws Exception {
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

    /**
     * Sends a request to the host's HTTP server (POST with the JSON body, GET without one) and answers its JSON.
     */
    public static JSONObject call(OfficeHost host, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + path).openConnection();
        if (null != body) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Signs the user of the settings in (password: the name) and answers the session.
     */
    public static String login(OfficeHost host, String name) throws Exception {
        return call(host, "/api/login?action=login&name=" + name + "&password=" + name, null).getString("session");
    }
}
