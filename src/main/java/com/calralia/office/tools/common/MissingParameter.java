/*
 * Checks an AJAX request for mandatory parameters and returns the name of the first one, in
 * argument order, whose value is null, or null when all are present.
 */
package com.calralia.office.tools.common;

import com.calralia.ajax.requesthandler.AJAXRequestData;

import org.apache.commons.lang3.Validate;

public class MissingParameter {
	
	// - Implementation --------------------------------------------------------
	
	public static final String hasMissing(AJAXRequestData request, String... mandtoryParameterNames) {
		
		Validate.notNull(request);
		Validate.notNull(mandtoryParameterNames);
		
		String missing = null;
		for (String mandatoryParamter : mandtoryParameterNames) {
			String value = request.getParameter(mandatoryParamter);
			// Only an absent value counts as missing; an empty string is accepted.
			if (null == value) {
				missing = mandatoryParamter;
				break;
				}
			}
		
		return missing;
		} // hasMissing()
	
	} // class MissingParameter
