/*
 * Binds the project's DecimalMax annotation to Hibernate's DecimalMaxValidatorForDouble and javax
 * DecimalMax for Double values; the empty body leaves every check to
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMax;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMaxValidatorForDouble;

public class CustomDecimalMaxValidatorForDouble extends BaseHibernateValidatorWrapper<Double, DecimalMaxValidatorForDouble, DecimalMax, javax.validation.constraints.DecimalMax> {

}
