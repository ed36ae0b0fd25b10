/*
 * Pairs the project's NotNull annotation with Hibernate's NotNullValidator and javax NotNull for
 * any Object; all behavior is inherited from BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.NotNull;

import org.hibernate.validator.internal.constraintvalidators.bv.NotNullValidator;

public class CustomNotNullValidator extends BaseHibernateValidatorWrapper<Object, NotNullValidator, NotNull, javax.validation.constraints.NotNull> {

}
