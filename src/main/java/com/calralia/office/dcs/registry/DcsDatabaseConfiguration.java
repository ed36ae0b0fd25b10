/*
 * Spring service that gives the shared DatabaseConfiguration base the DCS client's two settings
 * prefixes. Through its two overridden getters it also gives the base the injected
 * ConfigurationService and JdbcProperties that the base uses to read those settings.
 */
package com.calralia.office.dcs.registry;

import com.calralia.config.ConfigurationService;
import com.calralia.database.JdbcProperties;
import com.calralia.office.tools.database.DatabaseConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The connection settings of the DCS client database, read below "com.calralia.dcs.client.database".
 */
@Service
public class DcsDatabaseConfiguration extends DatabaseConfiguration {

    public static final String DB_CLIENT_CONFIG_PREFIX = "com.calralia.dcs.client.database";

    public static final String DB_CLIENT_JDBC_CONFIG_PREFIX = DB_CLIENT_CONFIG_PREFIX + ".jdbc";

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private JdbcProperties jdbcProperties;

    public DcsDatabaseConfiguration() {
        super(DB_CLIENT_CONFIG_PREFIX, DB_CLIENT_JDBC_CONFIG_PREFIX);
    }

    @Override
    protected ConfigurationService getConfigurationService() {
        return configurationService;
    }

    @Override
    protected JdbcProperties getJdbcPropertiesService() {
        return jdbcProperties;
    }
}
