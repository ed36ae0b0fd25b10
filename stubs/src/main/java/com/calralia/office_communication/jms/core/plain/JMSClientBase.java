// Stands in for the request/reply client of the maker's JMS library, on ActiveMQ: requests go to
// the request queue, answers come back on a temporary queue, matched by correlation id. The broker
// is the one named by the system property office_communication.jms.broker-url.
package com.calralia.office_communication.jms.core.plain;

import java.util.Arrays;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.activemq.ActiveMQConnectionFactory;

public abstract class JMSClientBase {

    public static final String PROP_BROKER_URL = "office_communication.jms.broker-url";

    public static final String DEFAULT_BROKER_URL = "tcp://127.0.0.1:61616";

    protected JMSClientBase() throws Exception {
    }

    public static String getBrokerURL() {
        return System.getProperty(PROP_BROKER_URL, DEFAULT_BROKER_URL);
    }

    /** A connection factory that accepts the message beans of this library as object messages. */
    public static ActiveMQConnectionFactory newConnectionFactory() {
        final ActiveMQConnectionFactory aFactory = new ActiveMQConnectionFactory(getBrokerURL());
        aFactory.setTrustedPackages(Arrays.asList("com.calralia.office_communication", "java.lang", "java.util"));
        return aFactory;
    }

    public void setFullQualifiedRequestQueue(String sQueue) {
        m_sRequestQueue = sQueue;
    }

    /** In ms; 0 waits without limit. */
    public void setTimeout(int nTimeout) {
        m_nTimeout = nTimeout;
    }

    public synchronized void start() throws Exception {
        m_aConnection = newConnectionFactory().createConnection();
        m_aSession = m_aConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        m_aResponseQueue = m_aSession.createTemporaryQueue();
        m_aConsumer = m_aSession.createConsumer(m_aResponseQueue);
        m_aProducer = m_aSession.createProducer(m_aSession.createQueue(m_sRequestQueue));
        m_aConnection.start();
    }

    public synchronized void stop() throws Exception {
        if (m_aConnection != null) {
            m_aConnection.close();
        }
        m_aConnection = null;
    }

    public String getResponseQueueName() throws Exception {
        return m_aResponseQueue.getQueueName();
    }

    /**
     * Sends the request and waits for its answer. Without an answer in time the request itself
     * comes back with E_TIMEOUT (the request expires unread).
     */
    protected synchronized JMSMessageBean requestSynchronous(JMSMessageBean aRequest) throws Exception {
        final String sCorrelationId = UUID.randomUUID().toString();
        final ObjectMessage aMessage = m_aSession.createObjectMessage(aRequest);
        aMessage.setJMSCorrelationID(sCorrelationId);
        aMessage.setJMSReplyTo(m_aResponseQueue);
        m_aProducer.send(aMessage, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, m_nTimeout);

        final long nDeadline = System.currentTimeMillis() + m_nTimeout;
        while (true) {
            final long nWait = nDeadline - System.currentTimeMillis();
            if (m_nTimeout > 0 && nWait <= 0) {
                aRequest.setErrorCode(EErrorCode.E_TIMEOUT);
                return aRequest;
            }
            final Message aAnswer = (m_nTimeout == 0) ? m_aConsumer.receive() : m_aConsumer.receive(nWait);
            // an answer to an earlier request that timed out is dropped
            if (aAnswer != null && sCorrelationId.equals(aAnswer.getJMSCorrelationID())) {
                return (JMSMessageBean) ((ObjectMessage) aAnswer).getObject();
            }
        }
    }

    private String m_sRequestQueue = null;

    private int m_nTimeout = 0;

    private Connection m_aConnection = null;

    private Session m_aSession = null;

    private TemporaryQueue m_aResponseQueue = null;

    private MessageConsumer m_aConsumer = null;

    private MessageProducer m_aProducer = null;
}
