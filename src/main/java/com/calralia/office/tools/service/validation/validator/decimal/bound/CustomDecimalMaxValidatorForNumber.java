/*
 * Binds the project's DecimalMax annotation to Hibernate's DecimalMaxValidatorForNumber and javax
 * DecimalMax for general Number values; the empty body leaves every check to
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMax;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMaxValidatorForNumber;

public class CustomDecimalMaxValidatorForNumber extends BaseHibernateValidatorWrapper<Number, DecimalMaxValidatorForNumber, DecimalMax, javax.validation.constraints.DecimalMax> {

}
