/*
 * Binds the project's DecimalMax annotation to Hibernate's DecimalMaxValidatorForBigDecimal and
 * javax DecimalMax for BigDecimal values; the class body is empty, so every check comes from
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMax;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import java.math.BigDecimal;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMaxValidatorForBigDecimal;

public class CustomDecimalMaxValidatorForBigDecimal extends BaseHibernateValidatorWrapper<BigDecimal, DecimalMaxValidatorForBigDecimal, DecimalMax, javax.validation.constraints.DecimalMax> {

}
