/*
 * Pairs the project's AssertFalse annotation with Hibernate's AssertFalseValidator and javax
 * AssertFalse for Boolean values; all behavior is inherited from BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.AssertFalse;

import org.hibernate.validator.internal.constraintvalidators.bv.AssertFalseValidator;

public class CustomAssertFalseValidator extends BaseHibernateValidatorWrapper<Boolean, AssertFalseValidator, AssertFalse, javax.validation.constraints.AssertFalse> {

}
