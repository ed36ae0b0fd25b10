/*
 * Builds two HikariCP pools, one read-only and one writable, from ConnectionData and can apply a
 * Liquibase changelog to the schema. The constructor runs in a fixed order: it stores the data,
 * checks the read URL, builds both pools, and only then updates the schema. The order matters
 * because the update borrows a connection from the write pool. While the update runs, this object
 * is the Liquibase listener and logs each change set. Clients get pooled connections from
 * getReadConnection and getWriteConnection. The no-argument constructor leaves everything null, so
 * a subclass must set the data and call implCreateConnectionPools itself.
 */
package com.calralia.office.tools.database;

import com.calralia.office.tools.annotation.NonNull;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.pool.HikariPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentsDatabase implements ChangeExecListener {

	//-------------------------------------------------------------------------
	// Conctructor & Co.

	/**
	 *
	 *
	 * @param resourceAccessor
	 * @param readConnectionData
	 * @param writeConnectionData
	 * @param updateSchema
	 */
	public DocumentsDatabase(DatabaseResourceAccessor resourceAccessor, ConnectionData readConnectionData, ConnectionData writeConnectionData, boolean updateSchema) throws DatabaseException {
		this.resourceAccessor = resourceAccessor;
		this.readConnectionData = readConnectionData;
		// With no write data, the write pool is built from the read data. It still differs from
		// the read pool because it is not created read-only.
		this.writeConnectionData = (null != writeConnectionData) ? writeConnectionData : readConnectionData;
		
		// Fails before any pool is created, so a missing read URL never reaches HikariCP.
		if (StringUtils.isEmpty(this.readConnectionData.getConnectionURL())) {
			throw new DatabaseException("Property readUrl must not be empty (Example Url: jdbc:mysql://host:port/databasename)");
		}
		
		implCreateConnectionPools((readConnectionData != null), (writeConnectionData != null));

		if (updateSchema) {
			// Runs only after the pools exist, because implUpdateDatabase takes its connection
			// from the write pool.
			implUpdateDatabase();
		}
	}

	/**
	 *	Initializes a new {@link DocumentsDatabase} for direct use in sub classes
	 */
	public DocumentsDatabase() {
	}

	/**
	 * Dynamic connection data setter method used by sub classes
	 *
	 * @param readConnectionData
	 */
	protected void setReadConnectionData(ConnectionData readConnectionData) {
		// Only the field is set here and no pool is built. implCreateConnectionPools reads this
		// field when it is called later.
		this.readConnectionData = readConnectionData;
	}

	//-------------------------------------------------------------------------
	// ChangeExecListener interface (Liquibase glue)

	@Override
	public void willRun(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.RunStatus runStatus) {
		if (null != changeSet) {
			// Logs the run status first, then the change set description.
			implLogChangeEvent(runStatus, changeSet.getDescription());
		}
	}

	@Override
	public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
		if (null != changeSet) {
			implLogChangeEvent(execType, changeSet.getDescription());
		}
	}

	@Override
	public void rolledBack(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
		if (null != changeSet) {
			// Passes a null status so that only the description of the rolled-back change set is
			// logged.
			implLogChangeEvent(null, changeSet.getDescription());
		}
	}

	//-------------------------------------------------------------------------
	// Services offered to clients

	/**
	 * gets a connection to this database
	 *
	 * @return
	 */
	public Connection getReadConnection() throws DatabaseException {
		// Null when the pools were never created, as after the no-argument constructor.
		if(null == readConnectionPool) {
			throw new DatabaseException("No read connection pool available. Please check logging output and setup!");
		}

		try {
			// The connection belongs to the caller, who must close it to return it to the pool.
			return readConnectionPool.getConnection();
		} catch (SQLException e) {
			throw new DatabaseException("Exception caught when getting read connection from connectiin pool", e);
		}
	}

	/**
	 * gets a connection to this database for write access
	 *
	 * @return
	 * @throws DatabaseException
	 */
	public Connection getWriteConnection() throws DatabaseException {
		if(null == writeConnectionPool) {
			throw new DatabaseException("No write connection pool available. Please check logging output and setup!");
		}

		try {
			// Connections from both pools have auto-commit off, so the caller must commit its own
			// writes.
			return writeConnectionPool.getConnection();
		} catch (SQLException e) {
			throw new DatabaseException("Exception caught when getting write connection from connection pool", e);
		}
	}

	//-------------------------------------------------------------------------
	// private methods

	/**
	 * tries to update the database schema using the resource accessor which had been passed as parameter
	 * when creating this {@link DocumentsDatabase}.
	 *
	 * @throws DatabaseException
	 */
	private void implUpdateDatabase() throws DatabaseException {
		final String resourceName = resourceAccessor.getResourceName();
		// Uses the write pool because the read pool is created read-only. Try-with-resources hands
		// the connection back to the pool even when the update fails.
		try (final Connection con = getWriteConnection()) {
			final Liquibase liquibase = new Liquibase(resourceName, resourceAccessor, new JdbcConnection(con));
			liquibase.setChangeExecListener(this);
			// The cast selects the update(String) overload.
			liquibase.update((String)null);
		}
		catch (Exception e) {
			// Any failure is wrapped with the changelog resource name, including one from getting
			// the connection.
			throw new DatabaseException("Exception caught when updating database via Liquibase resource: " + resourceName, e);
		}
	}

	/**
	 *  inits read and write connection pools
	 * @throws DatabaseException
	 */
	protected void implCreateConnectionPools(boolean createReadConn, boolean createWriteConn) throws DatabaseException {
		if(readConnectionData != null ) {
			// The same object serves as both connection data and pool data, because ConnectionData
			// extends both interfaces.
			readConnectionPool = implCreateConnectionPool(readConnectionData, readConnectionData, true);
		}

		if(writeConnectionData != null) {
			writeConnectionPool = implCreateConnectionPool(writeConnectionData, writeConnectionData, false);
		}
	}

	/**
	 *  inits a connection pool
	 * @throws DatabaseException
	 */
	private static @NonNull HikariPool implCreateConnectionPool(@NonNull DatabaseConnectionData connectionData, @NonNull ConnectionPoolData poolData, boolean readOnly) throws DatabaseException {
		final HikariConfig poolConfig = new HikariConfig();
		final Properties jdbcDatabaseProperties = connectionData.getJDBCProperties();

		//-------------------------------------------------------------------------
		// loading the JDBC driver class
		final String driverClassName = connectionData.getDriverClassName();
		try {
			// Loading the driver here lets a missing class fail with a DatabaseException that
			// names it, before the pool is built.
			Class.forName(driverClassName);
			poolConfig.setDriverClassName(driverClassName);
		}
		catch (ClassNotFoundException e) {
			throw new DatabaseException("Exception caught when getting JDBC driver runtime class: " + driverClassName, e);
		}

		poolConfig.setJdbcUrl(connectionData.getConnectionURL());
		poolConfig.setUsername(connectionData.getUserName());
		poolConfig.setPassword(connectionData.getPassword());
		poolConfig.setAutoCommit(false);
		// True only for the read pool, which is why schema updates must use the write pool.
		poolConfig.setReadOnly(readOnly);
		
		// getJDBCProperties may return null, and then no data source properties are added.
		if (null != jdbcDatabaseProperties) {
		    for (String curPropKey : jdbcDatabaseProperties.stringPropertyNames()) {
		        // stringPropertyNames yields only entries whose key and value are both Strings, so
		        // getProperty returns the value for each key.
		        poolConfig.addDataSourceProperty(curPropKey, jdbcDatabaseProperties.getProperty(curPropKey));
		    }
		}

		// By default this gives 3 connections, a 120000 ms connect timeout and a 300000 ms idle
		// timeout.
		poolConfig.setMaximumPoolSize(poolData.getConnectionPoolSize());
		poolConfig.setConnectionTimeout(poolData.getConnectionPoolConnectTimeoutMillis());
		poolConfig.setIdleTimeout(poolData.getConnectionPoolIdleTimeoutMillis());

		HikariPool result = null;
		try {
			result = new HikariPool(poolConfig);
		}
		catch (Exception e) {
			// Collects the settings for the exception so the failure can be diagnosed, reporting
			// the password only as <set> or <empty>.
			final Map<String, String> props = new HashMap<String, String>();
			props.put("driverClassName", poolConfig.getDriverClassName());
			props.put("jdbcUrl", poolConfig.getJdbcUrl());
			props.put("username", poolConfig.getUsername());
			props.put("password", org.apache.commons.lang3.StringUtils.isNotEmpty(poolConfig.getPassword()) ? "<set>" : "<empty>");
			throw new DatabaseException("Exception caught trying to create database connection pool", e, props);
		}

		return result;
	}

	/**
	 * Logs the given Liquibase change status and description
	 *
	 * @param status
	 * @param description
	 */
	private static void implLogChangeEvent(Object status, String description) {
		if (LOG.isInfoEnabled()) {
			// Status and description are logged separately, and each is skipped when null or
			// empty.
			if (null != status) { LOG.debug("FileItemService database update received status: " + status.toString()); }
			if (StringUtils.isNotEmpty(description)) { LOG.debug("FileItemService database update description: " + description); }
		}
	}

	//-------------------------------------------------------------------------
	// members

	private static final Logger LOG = LoggerFactory.getLogger(DocumentsDatabase.class);

	private DatabaseResourceAccessor resourceAccessor;
	private ConnectionData readConnectionData;
	private ConnectionData writeConnectionData;

	/**
	 * Both pools stay null until implCreateConnectionPools runs, and the getters throw in that
	 * state.
	 */
	private HikariPool readConnectionPool = null;
	private HikariPool writeConnectionPool = null;
}
