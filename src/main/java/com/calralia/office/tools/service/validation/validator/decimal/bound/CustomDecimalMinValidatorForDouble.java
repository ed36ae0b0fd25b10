/*
 * Binds the project's DecimalMin annotation to Hibernate's DecimalMinValidatorForDouble and javax
 * DecimalMin for Double values; the empty body leaves every check to
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMin;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMinValidatorForDouble;

public class CustomDecimalMinValidatorForDouble extends BaseHibernateValidatorWrapper<Double, DecimalMinValidatorForDouble, DecimalMin, javax.validation.constraints.DecimalMin> {

}
