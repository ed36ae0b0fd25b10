package com.calralia.office.tools.database;

import com.google.common.base.Throwables;
import com.calralia.config.ConfigurationService;
import com.calralia.config.WildcardNamePropertyFilter;
import com.calralia.database.JdbcProperties;
import com.calralia.exception.OXException;
import com.calralia.office.tools.annotation.NonNull;
import com.calralia.office.tools.annotation.Nullable;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads connection and pool settings from the configuration service below a dot-terminated prefix.
 * Pool values fall back to the ConnectionPoolData defaults when unset.
 */
abstract public class DatabaseConfiguration implements ConnectionData {

	/**
	 * protected method to access OX configuration service
	 * implementing class will have to override this method
	 *
	 * @return
	 */
	abstract protected ConfigurationService getConfigurationService();

	/**
	 * protected method to access OX JDBC Property service
	 * implementing class will have to override this method
	 *
	 * @return
	 */
	abstract protected JdbcProperties getJdbcPropertiesService();

	//-------------------------------------------------------------------------
	// private vars

	private static final String JDBC_DEFAULT_VALUE = "jdbcdefault";

	private static Logger LOG = LoggerFactory.getLogger(DatabaseConfiguration.class);

	private String configPrefix;
	private String jdbcConfigPrefix;

	/**
	 *
	 * @param configPrefix
	 * @param jdbcConfigPrefix
	 */
	public DatabaseConfiguration(@NonNull String configPrefix, @Nullable String jdbcConfigPrefix) {
		// Each prefix gets a trailing dot unless it already ends in one, e.g. "db" becomes "db.",
		// so keys read as "db.driverClass". A null JDBC prefix stays null.
		this.configPrefix = configPrefix + (configPrefix.endsWith(".") ? "" : ".");
		this.jdbcConfigPrefix = (null != jdbcConfigPrefix ? jdbcConfigPrefix + (jdbcConfigPrefix.endsWith(".") ? "" : ".") : null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDriverClassName() {
		return getConfigurationService().getProperty(configPrefix + "driverClass", ConnectionData.super.getDriverClassName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getConnectionURL() {
		return getConfigurationService().getProperty(configPrefix + "connectionURL");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUserName() {
		return getConfigurationService().getProperty(configPrefix + "userName");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPassword() {
		return getConfigurationService().getProperty(configPrefix + "password");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Properties getJDBCProperties() {

		/*
		 * Read the properties configured below the JDBC config prefix
		 */
		Properties dcsJDBCProperties = implGetBasicProperties(jdbcConfigPrefix);

		/*
		 * Take JDBC properties from OX database service
		 */
		final JdbcProperties JDBCPropertyProvider = getJdbcPropertiesService();
		// Without a JDBC property service, the result holds only the configured properties.
		Properties resultJDBCProperties = (null != JDBCPropertyProvider ? JDBCPropertyProvider.getJdbcPropertiesCopy() : new Properties());
		/*
		 * Override with given ones from configuration
		 */
		if (null != dcsJDBCProperties) {
			// Configured values override service values per key. The value jdbcdefault, in any
			// case, removes the key from the result. A blank value keeps the service value. Any
			// other value replaces it.
			for (String curKey : dcsJDBCProperties.stringPropertyNames()) {
				Object curValue = dcsJDBCProperties.get(curKey);
				boolean override = (null != curValue);
				if (curValue instanceof String) {
					if (JDBC_DEFAULT_VALUE.equalsIgnoreCase((String) curValue)) {
						resultJDBCProperties.remove(curKey);
						override = false;
					}
					else if (((String) curValue).trim().length() <= 0) {
						override = false;
					}
				}

				if (override) {
					resultJDBCProperties.put(curKey, curValue);
				}
			}
		}

		return resultJDBCProperties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getConnectionPoolSize() {
		return getConfigurationService().getIntProperty(configPrefix + "connectionPool.maxPoolSize", ConnectionData.super.getConnectionPoolSize());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getConnectionPoolConnectTimeoutMillis() {
		// The value is read as an int and widened to long. The 120000 and 300000 defaults fit in
		// an int.
		return getConfigurationService().getIntProperty(configPrefix + "connectionPool.connectTimeoutMillis", (int)ConnectionData.super.getConnectionPoolConnectTimeoutMillis());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getConnectionPoolIdleTimeoutMillis() {
		return getConfigurationService().getIntProperty(configPrefix + "connectionPool.idleTimeoutMillis", (int)ConnectionData.super.getConnectionPoolIdleTimeoutMillis());
	}

	//-------------------------------------------------------------------------
	// accessors and private methods

	/**
	 * Gets the config prefix of this {@link ConnectionData}.
	 *
	 * @return The config prefix
	 */
	protected String getConfigPrefix() {
		return configPrefix;
	}

	/**
	 * Gets the JDBC config prefix of this {@link ConnectionData}.
	 *
	 * @return The JDBC config prefix or <code>null</code>
	 */
	public String getJDBCConfigPrefix() {
		return jdbcConfigPrefix;
	}

	/**
	 * Gets complete JDBC properties set (if available)
	 *
	 * @return the properties or <code>null</code> if no prefix is given
	 */
	private Properties implGetBasicProperties(@Nullable String prefix) {
		// Stays null when no prefix is given, so the caller uses the service properties unchanged.
		Properties properties = null;

		if (null != prefix) {
			final String wildcardPattern = prefix + "*";
			try {
				// Collects every key matching prefix*. Only the part after the last dot is kept as
				// the name, e.g. "db.jdbc.useSSL" becomes "useSSL".
				Map<String, String> propertiesMap = getConfigurationService().getProperties(new WildcardNamePropertyFilter(wildcardPattern));

				properties = new Properties();
				for (String curKey : propertiesMap.keySet()) {
					final String configValue = propertiesMap.get(curKey);
					final int dotPos = curKey.lastIndexOf(".");
					// Keys ending in a dot have no name part and are skipped. Keys sharing a last
					// segment collide, and the one iterated last wins. A null value is stored as
					// an empty string, which the caller treats as "keep the service value".
					if (dotPos >= 0 && dotPos < (curKey.length() - 1) ) {
						properties.put(curKey.substring(dotPos + 1), null != configValue ? configValue : "");
					}
				}
			}
			catch (OXException e) {
				// A configuration read failure is logged and the inherited default properties are
				// used instead, so construction does not fail.
				LOG.error(new StringBuilder(256).append("Exception caught when reading Documents database properties for config item pattern '").append(wildcardPattern).append("' (using defaults!): ").append(Throwables.getRootCause(e)).toString());
				properties = ConnectionData.super.getJDBCProperties();
			}
		}

		return properties;
	}

	}
