/*
 * Binds the project's DecimalMin annotation to Hibernate's DecimalMinValidatorForInteger and javax
 * DecimalMin for Integer values; the empty body leaves every check to
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMin;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMinValidatorForInteger;

public class CustomDecimalMinValidatorForInteger extends BaseHibernateValidatorWrapper<Integer, DecimalMinValidatorForInteger, DecimalMin, javax.validation.constraints.DecimalMin> {

}
