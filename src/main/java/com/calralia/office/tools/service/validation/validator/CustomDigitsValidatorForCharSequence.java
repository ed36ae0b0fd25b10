/*
 * Pairs the project's Digits annotation with Hibernate's DigitsValidatorForCharSequence and javax
 * Digits for text values; all behavior is inherited from BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.Digits;

import org.hibernate.validator.internal.constraintvalidators.bv.DigitsValidatorForCharSequence;

public class CustomDigitsValidatorForCharSequence extends BaseHibernateValidatorWrapper<CharSequence, DigitsValidatorForCharSequence, Digits, javax.validation.constraints.Digits> {

}
