package com.calralia.office.rt2.protocol;

import org.springframework.jms.core.MessagePostProcessor;

/**
 * Sets the RT2 properties on a JMS message before it is sent (JmsTemplate.convertAndSend).
 */
public interface RT2MessagePostProcessor extends MessagePostProcessor {
}
