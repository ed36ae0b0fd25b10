package com.calralia.office.tools.database;

public interface ConnectionPoolData {

	/**
	 * Defaults apply when an implementation does not override: 3 connections, 120000 ms (2
	 * minutes) connect timeout, and 5 * 60 * 1000 = 300000 ms idle timeout.
	 */
	public static final int DEFAULT_POOL_MAXSIZE					= 3;
	public static final int DEFAULT_POOL_CONNECTTIMEOUTMILLIS		= 120000;
	public static final int DEFAULT_POOL_IDLETIMEOUTMILLIS			= (5 * 60 * 1000);

	/**
	 * @return the maximum number of connections in the pool
	 */
	default public int getConnectionPoolSize() {
		return DEFAULT_POOL_MAXSIZE;
	}

	/**
	 * @return the connect timeout of the pool in milliseconds
	 */
	default public long getConnectionPoolConnectTimeoutMillis() {
		return DEFAULT_POOL_CONNECTTIMEOUTMILLIS;
	}

	/**
	 * @return the idle timeout of the pool in milliseconds
	 */
	default public long getConnectionPoolIdleTimeoutMillis() {
		return DEFAULT_POOL_IDLETIMEOUTMILLIS;
	}

}
