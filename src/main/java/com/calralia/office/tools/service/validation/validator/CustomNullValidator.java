/*
 * Pairs the project's Null annotation with Hibernate's NullValidator and javax Null for any
 * Object; all behavior is inherited from BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.Null;

import org.hibernate.validator.internal.constraintvalidators.bv.NullValidator;

public class CustomNullValidator extends BaseHibernateValidatorWrapper<Object, NullValidator, Null, javax.validation.constraints.Null> {

}
