/*
 * Binds the project's DecimalMax annotation to Hibernate's DecimalMaxValidatorForLong and javax
 * DecimalMax for Long values; the empty body leaves every check to BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMax;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMaxValidatorForLong;

public class CustomDecimalMaxValidatorForLong extends BaseHibernateValidatorWrapper<Long, DecimalMaxValidatorForLong, DecimalMax, javax.validation.constraints.DecimalMax> {

}
