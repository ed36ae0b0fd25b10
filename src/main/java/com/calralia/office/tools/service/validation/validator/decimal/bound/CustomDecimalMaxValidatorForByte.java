/*
 * Binds the project's DecimalMax annotation to Hibernate's DecimalMaxValidatorForByte and javax
 * DecimalMax for Byte values; the empty body leaves every check to BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator.decimal.bound;

import com.calralia.office.tools.service.validation.annotation.DecimalMax;
import com.calralia.office.tools.service.validation.validator.BaseHibernateValidatorWrapper;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMaxValidatorForByte;

public class CustomDecimalMaxValidatorForByte extends BaseHibernateValidatorWrapper<Byte, DecimalMaxValidatorForByte, DecimalMax, javax.validation.constraints.DecimalMax> {

}
