package com.calralia.office.dcs.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.dcs.registry.osgi.DcsClientBundleContextAndActivator;
import com.calralia.office.tools.database.DatabaseException;

class DCSDatabaseTest {

    private static final String URL = "jdbc:mysql://127.0.0.1:3306/office_test";

    private static OfficeHost start(Path dir, String connectionURL) throws Exception {
        // The connection URL reaches the bundle as a host setting line.
        return TestHost.start(dir, "com.calralia.dcs.client.database.connectionURL=" + connectionURL);
    }

    private static DCSDatabase service(OfficeHost host) {
        // Resolves the DCSDatabase registered in the host's OSGi service registry.
        return host.getBundleContext().getService(host.getBundleContext().getServiceReference(DCSDatabase.class));
    }

    @Test
    void listsTheRegisteredServers(@TempDir Path dir) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "office", "office"); Statement statement = connection.createStatement()) {
            // The schema script is read relative to the working directory, so the tests must run
            // from the project root.
            statement.execute(Files.readString(Paths.get("conf/dcs.sql")));
            // The table is emptied so that only the two rows inserted below are present.
            statement.execute("DELETE FROM DCS");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO DCS (ID, Host, Interface, JMSPort, UseSSL) VALUES (?, ?, ?, ?, ?)")) {
                // Values are in column order ID, Host, Interface, JMSPort, UseSSL. JDBC parameters
                // count from 1, hence i + 1 below.
                Object[][] rows = { { "dcs1", "127.0.0.1", "lo", 61616, false }, { "dcs2", "localhost", "eth0", 61617, true } };
                for (Object[] row : rows) {
                    for (int i = 0; i < row.length; i++) {
                        insert.setObject(i + 1, row[i]);
                    }
                    insert.executeUpdate();
                }
            }
        }
        OfficeHost host = start(dir, URL);
        try {
            List<DCSRegistryItem> items = service(host).getRegisteredDCSItems();
            // Sorting by ID fixes the order, so index 0 is dcs1 and index 1 is dcs2.
            items.sort(Comparator.comparing(DCSRegistryItem::getID));
            assertEquals(2, items.size());
            DCSRegistryItem first = items.get(0);
            assertEquals("127.0.0.1", first.getHost());
            assertEquals("lo", first.getInterface());
            assertEquals(61616, first.getJMSPort());
            assertFalse(first.isUseSSL());
            DCSRegistryItem second = items.get(1);
            assertEquals("dcs2", second.getID());
            assertEquals(61617, second.getJMSPort());
            assertTrue(second.isUseSSL());
        } finally {
            host.stop();
        }
    }

    @Test
    void emptyConnectionUrlRefusesTheBundle(@TempDir Path dir) throws Exception {
        OfficeHost host = start(dir, "");
        try {
            // With an empty URL the bundle registers no DCSDatabase.
            assertNull(host.getBundleContext().getServiceReference(DCSDatabase.class));
            // Starting the activator again by hand brings out the error, and the root cause is the
            // DatabaseException about the empty read URL.
            Exception e = assertThrows(Exception.class, () -> new DcsClientBundleContextAndActivator().start(host.getBundleContext()));
            Throwable cause = ExceptionUtils.getRootCause(e);
            assertTrue(cause instanceof DatabaseException);
            assertTrue(cause.getMessage().startsWith("Property readUrl must not be empty"));
        } finally {
            host.stop();
        }
    }

    @Test
    void missingTableGivesDatabaseException(@TempDir Path dir) throws Exception {
        // This schema has no DCS table. The service still registers, since it is found below, and
        // the error shows up on the query.
        OfficeHost host = start(dir, "jdbc:mysql://127.0.0.1:3306/office_empty");
        try {
            assertThrows(DatabaseException.class, () -> service(host).getRegisteredDCSItems());
        } finally {
            host.stop();
        }
    }
}
