/*
 * Pairs the project's Pattern annotation with Hibernate's PatternValidator and javax Pattern for
 * text values; all behavior is inherited from BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.Pattern;

import org.hibernate.validator.internal.constraintvalidators.bv.PatternValidator;

public class CustomPatternValidator extends BaseHibernateValidatorWrapper<CharSequence, PatternValidator, Pattern, javax.validation.constraints.Pattern> {

}
