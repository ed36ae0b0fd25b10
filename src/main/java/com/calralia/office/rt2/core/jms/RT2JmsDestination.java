/*
 * Shared ActiveMQ topic names and topic objects; each topic object is built once from its matching
 * string, so code using either one addresses the same topic.
 */
package com.calralia.office.rt2.core.jms;

import org.apache.activemq.command.ActiveMQTopic;

/**
 * {@link RT2JmsDestination}
 *
 * Some global jms destinations to be used within the rt 2
 * 
 */

public interface RT2JmsDestination {
    public static final String ADMIN_TOPIC_STR = "admin-Topic";
    public static final String CLIENT_RESPONSE_TOPIC_STR = "clientResponse-Topic";
    public static final String BROKER_CHANGED_TOPIC_STR = "brokerChange-Topic";


    /**
     * Interface fields are implicitly public, static and final, so these topics are visible to all
     * code even without the public keyword.
     */
    static final ActiveMQTopic adminTopic = new ActiveMQTopic(ADMIN_TOPIC_STR);
    static final ActiveMQTopic brokerChangedTopic = new ActiveMQTopic(BROKER_CHANGED_TOPIC_STR);
    static final ActiveMQTopic clientResponseTopic = new ActiveMQTopic(CLIENT_RESPONSE_TOPIC_STR);
}
