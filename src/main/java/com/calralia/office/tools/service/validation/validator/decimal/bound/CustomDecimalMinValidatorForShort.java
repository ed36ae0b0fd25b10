/*
 * Binds the project's DecimalMin annotation to Hibernate's DecimalMinValidatorForShort and javax
 * DecimalMin for Short values; the empty body leaves every check to BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMin;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMinValidatorForShort;

public class CustomDecimalMinValidatorForShort extends BaseHibernateValidatorWrapper<Short, DecimalMinValidatorForShort, DecimalMin, javax.validation.constraints.DecimalMin> {

}
