/*
 * Binds the project's DecimalMin annotation to Hibernate's DecimalMinValidatorForLong and javax
 * DecimalMin for Long values; the empty body leaves every check to BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMin;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMinValidatorForLong;

public class CustomDecimalMinValidatorForLong extends BaseHibernateValidatorWrapper<Long, DecimalMinValidatorForLong, DecimalMin, javax.validation.constraints.DecimalMin> {

}
