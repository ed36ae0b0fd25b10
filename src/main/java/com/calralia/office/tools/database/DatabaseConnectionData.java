package com.calralia.office.tools.database;

import java.util.Properties;

public interface DatabaseConnectionData {

	public static final String DEFAULT_DRIVER_CLASSNAME = "com.mysql.cj.jdbc.Driver";

	/**
	 * @return the class name of the JDBC driver
	 */
	default public String getDriverClassName() {
		return DEFAULT_DRIVER_CLASSNAME;
	}

	/**
	 * @return the JDBC URL of the database
	 */
	public String getConnectionURL();

	/**
	 * @return the user name to connect with
	 */
	public String getUserName();

	/**
	 * @return the password to connect with
	 */
	public String getPassword();

	/**
	 * @return the JDBC properties to connect with
	 */
	default public Properties getJDBCProperties() {
		return new Properties();
	}
}
