// Stand-in for the middleware host's JdbcProperties: the JDBC properties every pool of the host starts from.
package com.calralia.database;

import java.util.Properties;

public class JdbcProperties {

    private final Properties properties = new Properties();

    public JdbcProperties() {
        properties.setProperty("useUnicode", "true");
        properties.setProperty("characterEncoding", "UTF-8");
    }

    public Properties getJdbcPropertiesCopy() {
        return (Properties) properties.clone();
    }
}
