/*
 * Pairs the project's Digits annotation with Hibernate's DigitsValidatorForNumber and javax Digits
 * for Number values; all behavior is inherited from BaseHibernateValidatorWrapper.
 */
package com.calralia.office.tools.service.validation.validator;

import com.calralia.office.tools.service.validation.annotation.Digits;

import org.hibernate.validator.internal.constraintvalidators.bv.DigitsValidatorForNumber;

public class CustomDigitsValidatorForNumber extends BaseHibernateValidatorWrapper<Number, DigitsValidatorForNumber, Digits, javax.validation.constraints.Digits> {

}
