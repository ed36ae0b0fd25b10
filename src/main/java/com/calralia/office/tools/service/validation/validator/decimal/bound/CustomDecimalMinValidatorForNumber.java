/*
 * Binds the project's DecimalMin annotation to Hibernate's DecimalMinValidatorForNumber and javax
 * DecimalMin for general Number values; the empty body leaves every check to
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMin;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMinValidatorForNumber;

public class CustomDecimalMinValidatorForNumber extends BaseHibernateValidatorWrapper<Number, DecimalMinValidatorForNumber, DecimalMin, javax.validation.constraints.DecimalMin> {

}
