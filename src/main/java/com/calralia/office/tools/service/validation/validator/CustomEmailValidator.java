/*
 * Pairs the project's Email annotation with Hibernate's EmailValidator and javax Email for text
 * values; all behavior is inherited from BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.Email;

import org.hibernate.validator.internal.constraintvalidators.bv.EmailValidator;

public class CustomEmailValidator extends BaseHibernateValidatorWrapper<CharSequence, EmailValidator, Email, javax.validation.constraints.Email> {

}
