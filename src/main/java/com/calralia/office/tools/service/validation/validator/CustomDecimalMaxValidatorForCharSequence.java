/*
 * Pairs the project's DecimalMax annotation with Hibernate's DecimalMaxValidatorForCharSequence
 * and javax DecimalMax, so text values get an upper decimal bound; all behavior is inherited from
 * BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.DecimalMax;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.decimal.DecimalMaxValidatorForCharSequence;

public class CustomDecimalMaxValidatorForCharSequence extends BaseHibernateValidatorWrapper<CharSequence, DecimalMaxValidatorForCharSequence, DecimalMax, javax.validation.constraints.DecimalMax> {

}
