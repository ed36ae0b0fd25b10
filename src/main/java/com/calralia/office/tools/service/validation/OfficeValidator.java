package com.calralia.office.tools.service.validation;

/**
 * {@link OfficeValidator} specifies methods to validate model objects
 *
 */
public interface OfficeValidator {

    /**
     * Validates the passed object.
     *
     * @param object The object to validate.
     * @return null, if the object is valid. Otherwise an error message string
     * will be returned, describing the kind of annotation violation.
     */
    <T> String validate(T object);
}
