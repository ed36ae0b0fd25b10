/*
 * Builds RT2Message instances and converts them to and from JMS text messages and JSON. Most
 * factory paths create the message with its type, set the flag set RT2Protocol defines for that
 * type, and assign a fresh message id. The clone, request and response helpers copy headers and
 * body from an existing message, then reset parts of the copy. JSON can use short keys "t", "h"
 * and "b" with protocol-encoded type and header names, or long keys with plain names. fromJSON
 * validates its result, and toJSON drops headers starting with "JMS" or "internal", so those never
 * travel through JSON.
 */
package com.calralia.office.rt2.protocol;

import com.calralia.office.rt2.protocol.internal.Cause;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.rt2.protocol.value.RT2MessageType;
import com.calralia.office.rt2.protocol.value.RT2UnavailableTimeType;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility; the private constructor keeps it from being instantiated.
 */
public class RT2MessageFactory {

    private static final Logger log = LoggerFactory.getLogger(RT2MessageFactory.class);

    private RT2MessageFactory() {
    }

    /**
     * Gets flags and an id but no client or document uid.
     */
    public static RT2Message newAdminMessage(RT2MessageType type) {
        RT2Message aMessage = new RT2Message(type);
        impl_defineMessageFlags(aMessage, type);
        aMessage.newMessageID();
        return aMessage;
    }

    public static RT2Message newBroadcastMessage(RT2MessageType type, RT2DocUidType docUid) {
        RT2Message aMessage = new RT2Message(type);
        impl_defineMessageFlags(aMessage, type);
        aMessage.newMessageID();
        aMessage.setDocUID(docUid);
        return aMessage;
    }

    /**
     * The parameter order differs from the other overload. newMessage already sets flags and an
     * id, and both are set again here, so the returned id is the one from the second newMessageID
     * call.
     */
    public static RT2Message newBroadcastMessage(RT2CliendUidType clientUid, RT2DocUidType docUid, RT2MessageType type) {
        RT2Message aMessage = newMessage(type, clientUid, docUid);
        impl_defineMessageFlags(aMessage, type);
        aMessage.newMessageID();
        return aMessage;
    }

    public static RT2Message newLeaveRequest(RT2CliendUidType clientUid, RT2DocUidType docUid) {
        return newMessage(RT2MessageType.REQUEST_LEAVE, clientUid, docUid);
    }

    public static RT2Message newCloseDocRequest(RT2CliendUidType clientUid, RT2DocUidType docUid) {
        return newMessage(RT2MessageType.REQUEST_CLOSE_DOC, clientUid, docUid);
    }

    /**
     * The cause travels as its enum constant name in the cause header.
     */
    public static RT2Message newLeaveAndCloseRequest(RT2CliendUidType clientUid, RT2DocUidType docUid, Cause cause) {
        RT2Message res = newMessage(RT2MessageType.REQUEST_CLOSE_AND_LEAVE, clientUid, docUid);
        res.setHeader(RT2Protocol.HEADER_CAUSE, cause.name());
        return res;
    }

    /**
     * The sequence numbers go into the body under "NACKS" as a JSON array, in the collection's
     * iteration order.
     */
    public static RT2Message newSimpleNackRequest(RT2CliendUidType clientUid, RT2DocUidType docUid, Collection<Integer> seqNrs) throws JSONException {
        RT2Message res = newMessage(RT2MessageType.NACK_SIMPLE, clientUid, docUid);
        res.getBody().put("NACKS", new JSONArray(seqNrs));
        return res;
    }

    public static RT2Message newUnavailabilityRequest(RT2CliendUidType clientUid, RT2DocUidType docUid, RT2UnavailableTimeType unvailableTime) {
        RT2Message res = newMessage(RT2MessageType.REQUEST_UNAVAILABILITY, clientUid, docUid);
        res.setUnvailableTime(unvailableTime);
        return res;
    }

    /**
     * Unlike the other factories, ping and pong get no protocol flags, only a type and an id.
     */
    public static RT2Message newPing() {
        RT2Message aMessage = new RT2Message(RT2MessageType.PING);
        aMessage.newMessageID();
        return aMessage;
    }

    public static RT2Message newPong() {
        RT2Message aMessage = new RT2Message(RT2MessageType.PONG);
        aMessage.newMessageID();
        return aMessage;
    }

    public static RT2Message newMessage(RT2MessageType type, RT2CliendUidType clientUid, RT2DocUidType docUid) {
        RT2Message aMessage = new RT2Message(type);
        impl_defineMessageFlags(aMessage, type);
        aMessage.newMessageID();
        aMessage.setClientUID(clientUid);
        aMessage.setDocUID(docUid);
        return aMessage;
    }

    /**
     * The message type comes from the "internal.type" string property. Every JMS property,
     * including the provider's own "JMS" ones, is gathered into a map and merged into the header.
     * Both JSON body parse errors and JMS read errors are logged before being rethrown unchanged.
     */
    public static RT2Message fromJmsMessage(Message jmsMessage) throws JSONException, JMSException {
        try {
            final String type = jmsMessage.getStringProperty(RT2Protocol.HEADER_MSG_TYPE);
            final RT2Message res = new RT2Message(RT2MessageType.valueOfType(type));
            impl_defineMessageFlags(res, res.getType());
            // A JMS message that is not a TextMessage fails here with a ClassCastException, which
            // the JMSException handler does not catch.
            final TextMessage txtMsg = (TextMessage) jmsMessage;
            final Map<String, Object> header = new HashMap<>();
            final Enumeration<String> enumeration = txtMsg.getPropertyNames();
            while (enumeration.hasMoreElements()) {
                final String next = enumeration.nextElement();
                header.put(next, txtMsg.getObjectProperty(next));
            }
            res.mergeHeader(header, jmsMessage);
            final String text = txtMsg.getText();
            try {
                res.setBodyString(text);
            } catch (JSONException ex) {
                log.error("Cannot parse json body {} of jms message {}.", text, jmsMessage, ex);
                throw ex;
            }
            return res;
        } catch (JMSException ex) {
            log.error("Error reading data of jms message {}", jmsMessage, ex);
            throw ex;
        }
    }

    /**
     * The send side of fromJmsMessage: the body goes as the text, each header as a string property
     * (the JMS provider's own excepted), and "internal.type" as the wire value of the message type.
     */
    public static TextMessage toJmsMessage(Session session, RT2Message aMessage) throws JMSException {
        final TextMessage txtMsg = session.createTextMessage(aMessage.getBodyString());
        for (Map.Entry<String, Object> aHeader : aMessage.getHeader().entrySet()) {
            if (!StringUtils.startsWith(aHeader.getKey(), "JMS")) {
                // Each value is sent as its toString() form, so fromJmsMessage reads these headers
                // back as strings.
                txtMsg.setStringProperty(aHeader.getKey(), aHeader.getValue().toString());
            }
        }
        // This is written after the loop, so it overrides any header copied under the same key.
        txtMsg.setStringProperty(RT2Protocol.HEADER_MSG_TYPE, aMessage.getType().getValue());
        return txtMsg;
    }

    /**
     * newMessage gives the clone a fresh id and cloneType's flags before the header copy. Flags
     * are defined again last, so the clone ends with cloneType's flags whatever the copies set.
     */
    public static RT2Message cloneMessage(RT2Message aOriginal, RT2MessageType cloneType) {
        RT2Message aClone = newMessage(cloneType);
        RT2Message.copyAllHeader(aOriginal, aClone);
        RT2Message.copyBody(aOriginal, aClone);

        impl_defineMessageFlags(aClone, cloneType);

        return aClone;
    }

    public static RT2Message createResponseFromMessage(RT2Message aMessage, RT2MessageType responseType) {
        // Unlike createRequestFromMessage, no newMessageID call follows the clone.
        RT2Message aResponse = cloneMessage(aMessage, responseType);
        // The "internal.type" header is set to the wire value of responseType; the body is cleared.
        aResponse.setHeader(RT2Protocol.HEADER_MSG_TYPE, responseType.getValue());
        aResponse.setBody(null);

        // the session id and 'auto close' belong to the request, not to the response
        aResponse.setHeaderWithoutCheck(RT2Protocol.HEADER_SESSION_ID, null);
        aResponse.setHeaderWithoutCheck(RT2Protocol.HEADER_AUTO_CLOSE, null);

        return aResponse;
    }

    public static RT2Message createRequestFromMessage(RT2Message aMessage, RT2MessageType requestType) {
        RT2Message aRequest = cloneMessage(aMessage, requestType);
        // A request gets a fresh id after the headers are copied, and an empty body.
        aRequest.newMessageID();
        aRequest.setBody(null);
        return aRequest;
    }

    /**
     * Flags are looked up by the type's wire value in the RT2Protocol singleton.
     */
    private static void impl_defineMessageFlags(RT2Message aMessage, RT2MessageType eType) {
        Integer nFlags4Type = RT2Protocol.get().getFlags4Type(eType.getValue());
        aMessage.setFlags(nFlags4Type);
    }

    public static RT2Message fromJSONString(String sJSON) throws JSONException, ValidationException {
        return fromJSONString(sJSON, true);
    }

    /**
     * With bDecode true, the short format is expected, for example {"t":…,"h":{…},"b":{…}}. With
     * false, the keys are "type", "header" and "body", and names are taken as they are.
     */
    public static RT2Message fromJSONString(String sJSON, boolean bDecode) throws JSONException, ValidationException {
        JSONObject aJSON = new JSONObject();
        aJSON.parseJSONString(sJSON);
        return fromJSON(aJSON, bDecode);
    }

    public static RT2Message fromJSON(JSONObject aJSON, boolean bDecode) throws JSONException, ValidationException {
        String KEY_TYPE = bDecode ? "t" : "type";
        String KEY_HEADER = bDecode ? "h" : "header";
        String KEY_BODY = bDecode ? "b" : "body";

        RT2Protocol aProtocol = RT2Protocol.get();

        // A missing type key surfaces as a JSONException from getString.
        String sType = aJSON.getString(KEY_TYPE);
        if (bDecode) {
            sType = aProtocol.decode(sType);
        }
        RT2Message aRTMsg = newMessage(RT2MessageType.valueOfType(sType));

        // The header is optional. Only header names are decoded; their values are stored as they
        // arrive.
        if (aJSON.hasAndNotNull(KEY_HEADER)) {
            Map<String, Object> lHeader = impl_JSONObject2Map(aJSON.getJSONObject(KEY_HEADER));
            for (Iterator<Map.Entry<String, Object>> rHeader = lHeader.entrySet().iterator(); rHeader.hasNext();) {
                Map.Entry<String, Object> aHeader = rHeader.next();
                String sHeader = aHeader.getKey();
                Object aValue = aHeader.getValue();
                if (bDecode) {
                    sHeader = aProtocol.decode(sHeader);
                }
                aRTMsg.setHeader(sHeader, aValue);
            }
        }

        // The body is null when the key is absent or does not hold an object.
        JSONObject aBody = aJSON.optJSONObject(KEY_BODY);
        aRTMsg.setBody(aBody);

        StringBuffer sValidation = new StringBuffer(256);
        // isValid writes its reasons into the buffer, and they become the exception text.
        if (!aRTMsg.isValid(sValidation)) {
            throw new ValidationException("Msg not valid : " + sValidation.toString());
        }

        return aRTMsg;
    }

    private static RT2Message newMessage(RT2MessageType eType) {
        // Validate.notEmpty throws NullPointerException for a null value and
        // IllegalArgumentException for an empty one.
        Validate.notEmpty(eType.getValue(), "Invalid argument 'type'.");

        RT2Message aMessage = new RT2Message(eType);
        impl_defineMessageFlags(aMessage, eType);
        aMessage.newMessageID();
        return aMessage;
    }

    public static String toJSONString(RT2Message aRTMsg) {
        return toJSONString(aRTMsg, true);
    }

    public static JSONObject toJSON(RT2Message aRTMsg) throws Exception {
        return toJSON(aRTMsg, true);
    }

    public static String toJSONString(RT2Message aRTMsg, boolean bEncode) {
        return toJSON(aRTMsg, bEncode).toString();
    }

    public static JSONObject toJSON(RT2Message aRTMsg, boolean bEncode) {
        try {
            final String KEY_TYPE = bEncode ? "t" : "type";
            final String KEY_HEADER = bEncode ? "h" : "header";
            final String KEY_BODY = bEncode ? "b" : "body";

            final JSONObject aJSON = new JSONObject();

            RT2Protocol aProtocol = RT2Protocol.get();

            // In encoded mode, both the type and each kept header name go through
            // RT2Protocol.encode; header values are left as they are.
            String sType = aRTMsg.getType().getValue();
            if (bEncode) {
                sType = aProtocol.encode(sType);
            }
            aJSON.put(KEY_TYPE, sType);
            JSONObject aJSONHeader = new JSONObject();
            Set<String> lHeader = aRTMsg.listHeader();
            for (String sHeader : lHeader) {
                // we ignore jms and internal headers
                if (StringUtils.startsWith(sHeader, "JMS") || StringUtils.startsWith(sHeader, "internal")) {
                    continue;
                }

                Object aValue = aRTMsg.getHeader(sHeader);
                if (bEncode) {
                    sHeader = aProtocol.encode(sHeader);
                }
                aJSONHeader.put(sHeader, aValue);
            }
            aJSON.put(KEY_HEADER, aJSONHeader);

            aJSON.put(KEY_BODY, aRTMsg.getBody());
            return aJSON;
        } catch (JSONException ex) {
            // Wrapping in an unchecked exception lets toJSONString and toJSON(RT2Message, boolean)
            // declare no checked exceptions.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copies the entries into a new HashMap; a null entry set yields an empty map.
     */
    private static Map<String, Object> impl_JSONObject2Map(JSONObject aJSON) {
        Map<String, Object> aMap = new HashMap<String, Object>();
        Set<Map.Entry<String, Object>> lEntries = aJSON.entrySet();
        if (lEntries == null) {
            return aMap;
        }

        Iterator<Map.Entry<String, Object> > rEntries = lEntries.iterator();
        while (rEntries.hasNext()) {
            Map.Entry<String, Object> rEntry = rEntries.next();
            String sEntry = rEntry.getKey();
            Object aValue = rEntry.getValue();
            aMap.put(sEntry, aValue);
        }

        return aMap;
    }
}
