/*
 * Binds the project's DecimalMax annotation to Hibernate's DecimalMaxValidatorForInteger and javax
 * DecimalMax for Integer values; the empty body leaves every check to
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMax;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMaxValidatorForInteger;

public class CustomDecimalMaxValidatorForInteger extends BaseHibernateValidatorWrapper<Integer, DecimalMaxValidatorForInteger, DecimalMax, javax.validation.constraints.DecimalMax> {

}
