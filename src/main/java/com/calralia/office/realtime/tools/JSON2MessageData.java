package com.calralia.office.realtime.tools;

import com.calralia.conversion.simple.SimplePayloadConverter;
import com.calralia.office.realtime.impl.ConnectionStatus;
import com.calralia.office.tools.message.MessageChunk;

import org.json.JSONObject;

/**
 * Reads a {@link MessageData} from the JSON {@link MessageData2JSON} writes: "actions" become the chunk,
 * "connectionStatus" the status, the other keys the result.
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
        final JSONObject result = new JSONObject(data.toString());
        final JSONObject status = result.optJSONObject("connectionStatus");
        final MessageChunk chunk = MessageChunk.createFrom(result, null);
        result.put("connectionStatus", (Object) null);
        result.put("actions", (Object) null);
        return new MessageData(chunk, (null == status) ? null : ConnectionStatus.createFrom(status), result);
    }
}
