/*
 * Pairs the project's Min annotation with Hibernate's MinValidatorForCharSequence and javax Min,
 * bounding text values from below; all behavior is inherited from BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.Min;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.MinValidatorForCharSequence;

public class CustomMinValidatorForCharSequence extends BaseHibernateValidatorWrapper<CharSequence, MinValidatorForCharSequence, Min, javax.validation.constraints.Min> {

}
