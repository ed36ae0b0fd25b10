/*
 * Spring JmsTemplate subclass that adds no behaviour; only its own type distinguishes it.
 */
package com.calralia.office.tools.jms;

import javax.jms.ConnectionFactory;

import org.springframework.jms.core.JmsTemplate;

public class JmsTemplateWithoutTtl extends JmsTemplate {
    public JmsTemplateWithoutTtl(ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }
}
