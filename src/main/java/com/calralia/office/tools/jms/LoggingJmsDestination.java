/*
 * Holds two ActiveMQ topic names and topic objects built from them, shared as constants.
 */
package com.calralia.office.tools.jms;

import org.apache.activemq.command.ActiveMQTopic;

public interface LoggingJmsDestination {

    static final String DOC_PROC_DISPOSED_TOPIC_STR = "loggingDocProcDisposed-Topic";
    static final String LOGGING_ERROR_OCCURRED_TOPIC_STR = "loggingErrorOccured-Topic";

    /**
     * Interface fields are implicitly public static final, so each topic object is created once,
     * when the interface is initialised.
     */
    static final ActiveMQTopic docProcDisposedTopic = new ActiveMQTopic(DOC_PROC_DISPOSED_TOPIC_STR);
    static final ActiveMQTopic loggingErrorOccuredTopic = new ActiveMQTopic(LOGGING_ERROR_OCCURRED_TOPIC_STR);

}
