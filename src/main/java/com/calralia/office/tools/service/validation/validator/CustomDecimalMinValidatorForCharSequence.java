/*
 * Pairs the project's DecimalMin annotation with Hibernate's DecimalMinValidatorForCharSequence
 * and javax DecimalMin, so text values get a lower decimal bound; all behavior is inherited from
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.DecimalMin;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMinValidatorForCharSequence;

public class CustomDecimalMinValidatorForCharSequence extends BaseHibernateValidatorWrapper<CharSequence, DecimalMinValidatorForCharSequence, DecimalMin, javax.validation.constraints.DecimalMin> {

}
