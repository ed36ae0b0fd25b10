/*
 * Pairs the project's AssertTrue annotation with Hibernate's AssertTrueValidator and javax
 * AssertTrue for Boolean values; all behavior is inherited from BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.AssertTrue;

import org.hibernate.validator.internal.constraintvalidators.bv.AssertTrueValidator;

public class CustomAssertTrueValidator extends BaseHibernateValidatorWrapper<Boolean, AssertTrueValidator, AssertTrue, javax.validation.constraints.AssertTrue> {

}
