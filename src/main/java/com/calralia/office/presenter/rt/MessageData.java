package com.calralia.office.presenter.rt;

import java.util.Collection;

import com.calralia.office.presenter.impl.ConnectionStatus;
import com.calralia.realtime.packet.Stanza;
import com.calralia.realtime.payload.PayloadElement;
import com.calralia.realtime.util.ElementPath;

import org.json.JSONObject;

/**
 * The payload of a presenter message: the presentation's status and the result (error) of the
 * request it answers.
 */
public class MessageData {

    private final ConnectionStatus connectionStatus;
    private final JSONObject result;

    public MessageData(ConnectionStatus connectionStatus, JSONObject result) {
        this.connectionStatus = connectionStatus;
        this.result = result;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public JSONObject getResult() {
        return result;
    }

    /**
     * The JSON data of the first element at the given path of the stanza; an empty object when there
     * is none.
     */
    public static JSONObject getJSONRequest(Stanza stanza, ElementPath path) {
        Collection<PayloadElement> elements = stanza.filterPayloadElements(path);
        for (PayloadElement element : elements) {
            if (element.getData() instanceof JSONObject) {
                return (JSONObject) element.getData();
            }
        }
        return new JSONObject();
    }
}
