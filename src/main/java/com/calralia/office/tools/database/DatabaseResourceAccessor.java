package com.calralia.office.tools.database;

import com.calralia.office.tools.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;

import liquibase.resource.ResourceAccessor;

import org.apache.commons.io.IOUtils;

/**
 * Liquibase resource accessor that resolves the changelog and its files through a class loader.
 */
public class DatabaseResourceAccessor implements ResourceAccessor {

	//-------------------------------------------------------------------------
	// Conctructor & Co.

	private String resourceName;

	@SuppressWarnings("unused")
	private DatabaseResourceAccessor() {
		// not used!
	}

	/**
	 *	Initializes a new {@link DatabaseResourceAccessor}.
	 */
	public DatabaseResourceAccessor(@NonNull String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * gets the Liquibase XML resource name containing database schema definition for this {@link DatabaseResourceAccessor}.
	 *
	 * @return
	 */
	public String getResourceName() {
		return this.resourceName;
	}

	//-------------------------------------------------------------------------
	// Interface ResourceAccessor

	/**
	 * Gets the context class loader or, if not available, the class loader of this class.
	 */
	public ClassLoader getClassLoader() {
		// Falls back to this class's loader when the thread has no context class loader.
		final ClassLoader loader = toClassLoader();
		return null != loader ? loader : DatabaseResourceAccessor.class.getClassLoader();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getResourceAsStream(String file) throws IOException {
		final ClassLoader loader = getClassLoader();
		final URL url = null != loader ? loader.getResource(file) : null;
		if (null != url) {
			final URLConnection con = url.openConnection();
			if (null != con) {
				con.connect();
				// The resource is read fully into memory so the connection stream can be closed
				// before returning. The returned stream holds no outside resource.
				try (final InputStream resourceInputStm = con.getInputStream()) {
					if (null != resourceInputStm) {
						// need to copy resource to array stream due the fact
						// that we have to close the "real" stream to leave
						// this method
						return new ByteArrayInputStream(IOUtils.toByteArray(resourceInputStm));
					}
				}
			}
		}
		// Null when the resource cannot be found or opened.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Enumeration<URL> getResources(String packageName) throws IOException {
		// Package lookups always return nothing, so only named files can be resolved.
		return Collections.emptyEnumeration();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClassLoader toClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

}
