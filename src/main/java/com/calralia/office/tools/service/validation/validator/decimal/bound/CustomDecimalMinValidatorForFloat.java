/*
 * Binds the project's DecimalMin annotation to Hibernate's DecimalMinValidatorForFloat and javax
 * DecimalMin for Float values; the empty body leaves every check to BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMin;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMinValidatorForFloat;

public class CustomDecimalMinValidatorForFloat extends BaseHibernateValidatorWrapper<Float, DecimalMinValidatorForFloat, DecimalMin, javax.validation.constraints.DecimalMin> {

}
