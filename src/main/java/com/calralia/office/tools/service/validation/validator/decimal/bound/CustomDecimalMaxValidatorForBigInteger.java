/*
 * Binds the project's DecimalMax annotation to Hibernate's DecimalMaxValidatorForBigInteger and
 * javax DecimalMax for BigInteger values; the class body is empty, so every check comes from
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMax;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import java.math.BigInteger;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMaxValidatorForBigInteger;

public class CustomDecimalMaxValidatorForBigInteger extends BaseHibernateValidatorWrapper<BigInteger, DecimalMaxValidatorForBigInteger, DecimalMax, javax.validation.constraints.DecimalMax> {

}
