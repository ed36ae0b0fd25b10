/*
 * Binds the project's DecimalMax annotation to Hibernate's DecimalMaxValidatorForShort and javax
 * DecimalMax for Short values; the empty body leaves every check to BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMax;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMaxValidatorForShort;

public class CustomDecimalMaxValidatorForShort extends BaseHibernateValidatorWrapper<Short, DecimalMaxValidatorForShort, DecimalMax, javax.validation.constraints.DecimalMax> {

}
