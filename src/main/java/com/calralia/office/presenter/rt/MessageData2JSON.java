package com.calralia.office.presenter.rt;

import com.calralia.conversion.simple.SimplePayloadConverter;

import org.json.JSONObject;

/**
 * Writes a presenter {@link MessageData} as JSON for the clients: the keys of its result and the
 * status under "connectionStatus".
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
        MessageData messageData = (MessageData) data;
        JSONObject json = null == messageData.getResult() ? new JSONObject() : new JSONObject(messageData.getResult().toString());
        if (null != messageData.getConnectionStatus()) {
            json.put("connectionStatus", messageData.getConnectionStatus().toJSON());
        }
        return json;
    }
}
