/*
 * Parses JSON text back into a MessageData, splitting the status from the remaining result keys.
 */
package com.calralia.office.presenter.rt;

import com.calralia.conversion.simple.SimplePayloadConverter;
import com.calralia.office.presenter.impl.ConnectionStatus;

import org.json.JSONObject;

/**
 * Reads a presenter {@link MessageData} from the JSON {@link MessageData2JSON} writes.
 */
public class JSON2MessageData implements SimplePayloadConverter {

    @Override
    public String getInputFormat() {
        return "json";
    }

    @Override
    public String getOutputFormat() {
        return MessageData.class.getName();
    }

    @Override
    public Object convert(Object data) {
        // data.toString() must be JSON object text; anything else makes the JSONObject constructor
        // throw.
        JSONObject result = new JSONObject(data.toString());
        JSONObject status = result.optJSONObject("connectionStatus");
        // Putting null removes the key, so the result keeps only the other keys.
        result.put("connectionStatus", (Object) null);
        // A missing or non-object connectionStatus yields a null status.
        return new MessageData(null == status ? null : ConnectionStatus.createFrom(status), result);
    }
}
