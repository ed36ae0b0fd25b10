package com.calralia.office.realtime.tools;

import com.calralia.conversion.simple.SimplePayloadConverter;

import org.json.JSONObject;

/**
 * Writes a {@link MessageData} as JSON for the clients: the keys of its result, the keys of its chunk's operations
 * object ("actions" mostly) and the status under "connectionStatus".
 */
public class MessageData2JSON implements SimplePayloadConverter {

    @Override
    public String getInputFormat() {
        return MessageData.class.getName();
    }

    @Override
    public String getOutputFormat() {
        return "json";
    }

    @Override
    public Object convert(Object data) {
        final MessageData messageData = (MessageData) data;
        final JSONObject json = (null == messageData.getResult()) ? new JSONObject() : new JSONObject(messageData.getResult().toString());
        if ((null != messageData.getChunk()) && (null != messageData.getChunk().getOperations())) {
            final JSONObject operations = messageData.getChunk().getOperations();
            for (java.util.Map.Entry<String, Object> entry : operations.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
        if (null != messageData.getConnectionStatus()) {
            json.put("connectionStatus", messageData.getConnectionStatus().toJSON());
        }
        return json;
    }
}
