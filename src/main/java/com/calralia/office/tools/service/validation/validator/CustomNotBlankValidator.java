/*
 * Uses javax NotBlank for both annotation type arguments around Hibernate's NotBlankValidator on
 * text values; all behavior is inherited.
 */
package com.calralia.office.tools.service.validation.validator;

import javax.validation.constraints.NotBlank;

import org.hibernate.validator.internal.constraintvalidators.bv.NotBlankValidator;

public class CustomNotBlankValidator extends BaseHibernateValidatorWrapper<CharSequence, NotBlankValidator, NotBlank, NotBlank> {

}
