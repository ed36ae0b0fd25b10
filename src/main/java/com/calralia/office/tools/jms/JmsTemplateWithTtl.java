/*
 * Spring JmsTemplate subclass that adds no behaviour; only its own type distinguishes it.
 */
package com.calralia.office.tools.jms;

import javax.jms.ConnectionFactory;

import org.springframework.jms.core.JmsTemplate;

public class JmsTemplateWithTtl extends JmsTemplate {
    public JmsTemplateWithTtl(ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }
}
