/*
 * Binds the project's DecimalMax annotation to Hibernate's DecimalMaxValidatorForFloat and javax
 * DecimalMax for Float values; the empty body leaves every check to BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMax;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMaxValidatorForFloat;

public class CustomDecimalMaxValidatorForFloat extends BaseHibernateValidatorWrapper<Float, DecimalMaxValidatorForFloat, DecimalMax, javax.validation.constraints.DecimalMax> {

}
