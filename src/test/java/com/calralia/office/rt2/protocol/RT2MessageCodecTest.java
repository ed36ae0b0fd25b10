/*
 * Checks that RT2 messages survive encoding and decoding through RT2MessageFactory, both as JSON
 * text with short or long keys and as JMS messages sent over an embedded ActiveMQ broker. The
 * broker and the JmsTemplate are static, started once before all tests and stopped after them, and
 * every test that goes through JMS uses the same queue. sendAndReceive always sends one message
 * and then reads one back, so each send is paired with its own receive. The last test checks which
 * headers, types and missing ids the codec rejects or flags as invalid.
 */
package com.calralia.office.rt2.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.jms.Message;
import javax.validation.ValidationException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jms.core.JmsTemplate;

import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.rt2.protocol.value.RT2ErrorCodeType;
import com.calralia.office.rt2.protocol.value.RT2MessageType;
import com.calralia.office.rt2.protocol.value.RT2RecipientListType;
import com.calralia.office.rt2.protocol.value.RT2SeqNumberType;
import com.calralia.office.rt2.protocol.value.RT2SessionIdType;
import com.calralia.office.tools.common.error.ErrorCode;

class RT2MessageCodecTest {

    /**
     * Every JMS round trip uses this one queue, so a message left unread would be picked up by the
     * next receive.
     */
    private static final String QUEUE = "documents-queue-codec-test";

    private static BrokerService broker;
    private static JmsTemplate jms;

    @BeforeAll
    static void startBroker() throws Exception {
        // The broker lives in memory only, with no persistence and no JMX, and the connector on
        // port 0 lets the system pick a free port.
        broker = new BrokerService();
        broker.setBrokerName("rt2codec");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        // The connect string is read after start() because only then is the real port of the
        // port-0 connector known.
        jms = new JmsTemplate(new ActiveMQConnectionFactory(broker.getTransportConnectors().get(0).getPublishableConnectString()));
        // receive() waits at most 5000 ms and returns null if nothing arrives in that time.
        jms.setReceiveTimeout(5000);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
    }

    /**
     * Builds a new, fully populated apply-ops request on every call, with session, sequence number
     * 7 and one insertText operation, so no test changes another test's message.
     */
    private static RT2Message applyOps() {
        RT2Message msg = RT2MessageFactory.newMessage(RT2MessageType.REQUEST_APPLY_OPS, new RT2CliendUidType("client-1"), new RT2DocUidType("doc-1"));
        msg.setSessionID(new RT2SessionIdType("session-1"));
        msg.setSeqNumber(new RT2SeqNumberType(7));
        msg.setBody(new JSONObject().put("operations", new JSONArray(Arrays.asList(new JSONObject().put("name", "insertText").put("text", "Hello")))));
        return msg;
    }

    private static Message sendAndReceive(RT2Message msg) {
        // The message is converted inside the JMS session the template opens, and the receive on
        // the next line takes it back from the same queue.
        jms.send(QUEUE, session -> RT2MessageFactory.toJmsMessage(session, msg));
        return jms.receive(QUEUE);
    }

    @Test
    void roundTripsThroughJsonWithShortAndLongKeys() {
        RT2Message msg = applyOps();

        // Passing true selects the short keys, so the type sits under "t" and the session under
        // "si" inside "h".
        JSONObject shortForm = new JSONObject(RT2MessageFactory.toJSONString(msg, true));
        assertEquals("aq", shortForm.getString("t"));
        assertEquals("session-1", shortForm.getJSONObject("h").getString("si"));
        // Decoding has to use the same key mode as encoding, so the flag is passed again.
        assertEquals(msg, RT2MessageFactory.fromJSONString(shortForm.toString(), true));

        JSONObject longForm = new JSONObject(RT2MessageFactory.toJSONString(msg, false));
        assertEquals("apply_ops_request", longForm.getString("type"));
        // 7 is the sequence number set in applyOps, found under the long header key.
        assertEquals(7, longForm.getJSONObject("header").getInt("seq_nr_header"));
        assertEquals(msg, RT2MessageFactory.fromJSONString(longForm.toString(), false));

        // every type has flags and a short name that decodes back
        for (RT2MessageType type : RT2MessageType.values()) {
            RT2Message admin = RT2MessageFactory.newAdminMessage(type);
            // The one-argument overloads on both sides use the same default key form, so every
            // type must survive a round trip without a key flag.
            assertEquals(admin, RT2MessageFactory.fromJSONString(RT2MessageFactory.toJSONString(admin)));
        }
    }

    @Test
    void roundTripsThroughJms() throws Exception {
        RT2Message msg = applyOps();
        // Two recipients make the recipient list a real list that must cross the JMS boundary
        // intact.
        msg.setRecipients(new RT2RecipientListType(new RT2CliendUidType("client-1"), new RT2CliendUidType("client-2")));

        RT2Message received = RT2MessageFactory.fromJmsMessage(sendAndReceive(msg));

        assertEquals(RT2MessageType.REQUEST_APPLY_OPS, received.getType());
        assertEquals(msg.getMessageID(), received.getMessageID());
        assertEquals(msg.getSessionID(), received.getSessionID());
        assertEquals(msg.getSeqNumber(), received.getSeqNumber());
        assertEquals(msg.getClientUID(), received.getClientUID());
        assertEquals(msg.getDocUID(), received.getDocUID());
        assertEquals(msg.getRecipients(), received.getRecipients());
        assertEquals(msg.getBody(), received.getBody());
        // isValid writes a reason into the buffer only when it fails, as the last test shows; here
        // it must pass.
        assertTrue(received.isValid(new StringBuffer()));

        // an error response goes with its own type and its error code; the session stays with the request
        RT2Message response = RT2MessageFactory.createResponseFromMessage(received, RT2MessageType.RESPONSE_GENERIC_ERROR);
        assertEquals(RT2MessageType.RESPONSE_GENERIC_ERROR.getValue(), response.getHeaderUnchecked(RT2Protocol.HEADER_MSG_TYPE));
        response.setError(new RT2ErrorCodeType(ErrorCode.GENERAL_FILE_NOT_FOUND_ERROR));
        RT2Message receivedResponse = RT2MessageFactory.fromJmsMessage(sendAndReceive(response));
        assertEquals(RT2MessageType.RESPONSE_GENERIC_ERROR, receivedResponse.getType());
        assertTrue(receivedResponse.isError());
        assertEquals(ErrorCode.GENERAL_FILE_NOT_FOUND_ERROR, receivedResponse.getError().getValue());
        assertFalse(receivedResponse.hasHeader(RT2Protocol.HEADER_SESSION_ID));
    }

    @Test
    void rejectsWhatTheProtocolForbids() throws Exception {
        // a header the type's flags forbid: a ping has no session
        assertThrows(ValidationException.class, () -> RT2MessageFactory.fromJSONString("{\"t\":\"pi\",\"h\":{\"si\":\"session-1\"},\"b\":{}}"));
        RT2Message broadcast = RT2MessageFactory.newBroadcastMessage(RT2MessageType.BROADCAST_UPDATE, new RT2DocUidType("doc-1"));
        assertThrows(ValidationException.class, () -> broadcast.setSessionID(new RT2SessionIdType("session-1")));
        // a header the flags make mandatory
        RT2Message join = RT2MessageFactory.newMessage(RT2MessageType.REQUEST_JOIN, new RT2CliendUidType("client-1"), new RT2DocUidType("doc-1"));
        // Reading a mandatory header that was never set throws instead of returning null.
        assertThrows(ValidationException.class, () -> join.getSessionID());

        // unknown type and unknown header
        assertThrows(IllegalArgumentException.class, () -> RT2MessageFactory.fromJSONString("{\"t\":\"zz\",\"h\":{},\"b\":{}}"));
        assertThrows(IllegalArgumentException.class, () -> RT2MessageFactory.fromJSONString("{\"type\":\"join_request\",\"header\":{\"color_header\":\"red\"}}", false));
        Message unknownType = sendAndReceive(join);
        // All properties are cleared first, so the received message carries nothing but the
        // unknown type name.
        unknownType.clearProperties();
        unknownType.setStringProperty(RT2Protocol.HEADER_MSG_TYPE, "no_such_request");
        assertThrows(IllegalArgumentException.class, () -> RT2MessageFactory.fromJmsMessage(unknownType));

        // a message that comes without id is not valid
        RT2Message ping = RT2MessageFactory.newPing();
        // setHeaderWithoutCheck skips validation, so a null id can be sent; decoding still
        // succeeds and only isValid reports the gap.
        ping.setHeaderWithoutCheck(RT2Protocol.HEADER_MSG_ID, null);
        RT2Message withoutId = RT2MessageFactory.fromJmsMessage(sendAndReceive(ping));
        assertNull(withoutId.getMessageID().getValue());
        StringBuffer reason = new StringBuffer();
        assertFalse(withoutId.isValid(reason));
        assertEquals("'msg_id' not defined", reason.toString());
    }
}
