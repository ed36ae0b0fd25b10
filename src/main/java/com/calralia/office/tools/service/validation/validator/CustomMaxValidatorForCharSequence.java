/*
 * Pairs the project's Max annotation with Hibernate's MaxValidatorForCharSequence and javax Max,
 * bounding text values from above; all behavior is inherited from BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.Max;

import org.hibernate.validator.internal.constraintvalidators.bv.number.bound.MaxValidatorForCharSequence;

public class CustomMaxValidatorForCharSequence extends BaseHibernateValidatorWrapper<CharSequence, MaxValidatorForCharSequence, Max, javax.validation.constraints.Max> {

}
