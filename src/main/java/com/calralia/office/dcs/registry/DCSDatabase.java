/*
 * Spring service that, once its configuration is injected, checks the connection URL, registers it
 * as read connection data, builds the pools, and then serves reads of every row in the DCS table
 * as DCSRegistryItem objects. afterPropertiesSet must finish before getRegisteredDCSItems is
 * called, because the read connection comes from the pools it creates.
 */
package com.calralia.office.dcs.registry;

import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.office.tools.database.DatabaseException;
import com.calralia.office.tools.database.DocumentsDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RegisteredService
public class DCSDatabase extends DocumentsDatabase implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(DCSDatabase.class);

    @Autowired
    private DcsDatabaseConfiguration connectionData;

    public DCSDatabase() {
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        log.trace("afterPropertiesSet for DCSDatabase called");

        // StringUtils.isEmpty is true for both null and "", so a missing URL stops bean startup
        // with a DatabaseException.
        if (StringUtils.isEmpty(connectionData.getConnectionURL())) {
            throw new DatabaseException("Property readUrl must not be empty (Example Url: jdbc:mysql://host:port/databasename)");
        }
        // The read connection data is stored before the pools are created on the next line.
        setReadConnectionData(connectionData);
        implCreateConnectionPools(true, false);
    }

    /**
     * Returns a new list with one item per DCS row; an empty table gives an empty list.
     */
    public List<DCSRegistryItem> getRegisteredDCSItems() throws DatabaseException {
        final List<DCSRegistryItem> items = new ArrayList<>();
        try (Connection connection = getReadConnection()) {
            try {
                final String queryItemsSql = "SELECT ID, Host, Interface, JMSPort, UseSSL FROM DCS";
                try (PreparedStatement dcsStmt = connection.prepareStatement(queryItemsSql);
                     ResultSet resultSet = dcsStmt.executeQuery()) {
                    if (null != resultSet) {
                        while (resultSet.next()) {
                            final DCSRegistryItem newItem = new DCSRegistryItem();
                            // Columns are read by 1-based position in the SELECT order (ID=1,
                            // Host=2, Interface=3, JMSPort=4, UseSSL=5), so changing the SELECT
                            // means changing these reads.
                            int index = 0;
                            newItem.setID(resultSet.getString(++index));
                            newItem.setHost(resultSet.getString(++index));
                            newItem.setInterface(resultSet.getString(++index));
                            // JDBC getInt and getBoolean return 0 and false for SQL NULL.
                            newItem.setJMSPort(resultSet.getInt(++index));
                            newItem.setUseSSL(resultSet.getBoolean(++index));
                            items.add(newItem);
                        }
                    }
                }
            } finally {
                // The finally block commits even when the query throws, ending the read
                // transaction before the connection closes.
                connection.commit();
            }
        } catch (Exception exception) {
            // Failures from the query and from the commit are all wrapped in one
            // DatabaseException.
            throw new DatabaseException("Exception caught when querying all registered DCSRegistryItems", exception);
        }
        return items;
    }
}
