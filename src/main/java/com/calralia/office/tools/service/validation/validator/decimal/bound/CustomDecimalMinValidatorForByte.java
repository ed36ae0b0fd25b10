/*
 * Binds the project's DecimalMin annotation to Hibernate's DecimalMinValidatorForByte and javax
 * DecimalMin for Byte values; the empty body leaves every check to BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMin;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMinValidatorForByte;

public class CustomDecimalMinValidatorForByte extends BaseHibernateValidatorWrapper<Byte, DecimalMinValidatorForByte, DecimalMin, javax.validation.constraints.DecimalMin> {

}
