/*
 * Resolves Bean Validation providers by returning a fixed one-element list that holds a new
 * HibernateValidator on each call, rather than discovering providers at runtime.
 */
package com.calralia.office.tools.service.validation.impl;

import java.util.Arrays;
import java.util.List;

import javax.validation.ValidationProviderResolver;
import javax.validation.spi.ValidationProvider;

import org.hibernate.validator.HibernateValidator;

public class OsgiServiceDiscoverer implements ValidationProviderResolver {

	public List<ValidationProvider<?>> getValidationProviders() {
		
		return Arrays.<ValidationProvider<?>>asList(new HibernateValidator());
	}
}
