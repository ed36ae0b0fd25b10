/*
 * Binds the project's DecimalMin annotation to Hibernate's DecimalMinValidatorForBigInteger and
 * javax DecimalMin for BigInteger values; the class body is empty, so every check comes from
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMin;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import java.math.BigInteger;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMinValidatorForBigInteger;

public class CustomDecimalMinValidatorForBigInteger extends BaseHibernateValidatorWrapper<BigInteger, DecimalMinValidatorForBigInteger, DecimalMin, javax.validation.constraints.DecimalMin> {

}
