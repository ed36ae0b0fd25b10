/*
 * Marks an outgoing JMS message as carrying a protocol-buffer payload. postProcessMessage sets
 * both version properties to false and internal.gpb to true, and copies the broadcast message's
 * type name into internal.type only when a broadcast message was given. It returns the same
 * message object it received.
 */
package com.calralia.office.rt2.protocol;

import javax.jms.JMSException;
import javax.jms.Message;

public class GpbMessageJmsPostProcessor implements RT2MessagePostProcessor {

    public static final String HEADER_MSG_TYPE = "internal.type";

    private final RT2GoogleProtocol.BroadcastMessage broadcastMsg;

    public GpbMessageJmsPostProcessor() {
        broadcastMsg = null;
    }

    public GpbMessageJmsPostProcessor(RT2GoogleProtocol.BroadcastMessage broadcastMsg) {
        this.broadcastMsg = broadcastMsg;
    }

    @Override
    public Message postProcessMessage(Message msg) throws JMSException {
        msg.setBooleanProperty("internal.version.rcv", false);
        msg.setBooleanProperty("internal.version.snd", false);
        if (null != broadcastMsg) {
            msg.setStringProperty(HEADER_MSG_TYPE, broadcastMsg.getMsgType().name());
        }
        msg.setBooleanProperty("internal.gpb", true);
        return msg;
    }
}
