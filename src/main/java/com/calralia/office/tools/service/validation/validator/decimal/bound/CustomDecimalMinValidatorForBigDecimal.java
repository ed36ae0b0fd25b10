/*
 * Binds the project's DecimalMin annotation to Hibernate's DecimalMinValidatorForBigDecimal and
 * javax DecimalMin for BigDecimal values; the class body is empty, so every check comes from
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMin;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import java.math.BigDecimal;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMinValidatorForBigDecimal;

public class CustomDecimalMinValidatorForBigDecimal extends BaseHibernateValidatorWrapper<BigDecimal, DecimalMinValidatorForBigDecimal, DecimalMin, javax.validation.constraints.DecimalMin> {

}
