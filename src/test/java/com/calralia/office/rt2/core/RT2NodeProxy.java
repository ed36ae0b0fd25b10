/*
 * Acts as another node's doc proxies: it sends protocol messages to one node's documents queue and
 * sorts each message from the client response topic into a queue per recipient client uid. Tests
 * call send or sendRaw, then next to wait for the replies addressed to a client.
 */
package com.calralia.office.rt2.core;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.RT2MessageFactory;
import com.calralia.office.rt2.protocol.RT2MessageGetSet;

/**
 * Plays the doc proxies of another node: sends requests to a node's documents queue and collects the messages of
 * clientResponse-Topic for each recipient client uid.
 */
public class RT2NodeProxy implements AutoCloseable {

    private final Connection connection;
    private final Session session;
    private final MessageProducer producer;
    /**
     * Filled from the JMS listener thread and drained by test threads, so both the map and its
     * queues are concurrent.
     */
    private final Map<String, BlockingQueue<RT2Message>> received = new ConcurrentHashMap<>();

    public RT2NodeProxy(String brokerUrl, String nodeUuid) throws JMSException {
        connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The queue name ends with the target node's uuid.
        producer = session.createProducer(session.createQueue("documents-queue-" + nodeUuid));
        session.createConsumer(new ActiveMQTopic("clientResponse-Topic")).setMessageListener(jms -> {
            try {
                RT2Message msg = RT2MessageFactory.fromJmsMessage(jms);
                // A message with several recipients is added to each of their queues.
                for (String clientUid : RT2MessageGetSet.getRecipients(msg)) {
                    queue(clientUid).add(msg);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Delivery to the listener starts only once the connection is started.
        connection.start();
    }

    public void send(RT2Message msg) throws JMSException {
        producer.send(RT2MessageFactory.toJmsMessage(session, msg));
    }

    /**
     * Sends a raw text message with the given string properties.
     */
    public void sendRaw(String body, String... properties) throws JMSException {
        TextMessage msg = session.createTextMessage(body);
        // Properties alternate name and value; with an odd count the last name has no value and
        // indexing past the array end throws.
        for (int i = 0; i < properties.length; i += 2) {
            msg.setStringProperty(properties[i], properties[i + 1]);
        }
        producer.send(msg);
    }

    /**
     * The next message for the client, or null after the timeout.
     */
    public RT2Message next(String clientUid, long timeoutMs) throws InterruptedException {
        // Creates the client's queue on first use, so messages that arrive before the first call
        // are kept.
        return queue(clientUid).poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private BlockingQueue<RT2Message> queue(String clientUid) {
        return received.computeIfAbsent(clientUid, k -> new LinkedBlockingQueue<>());
    }

    @Override
    public void close() throws JMSException {
        connection.close();
    }
}
