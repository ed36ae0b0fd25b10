package com.calralia.office.realtime.tools;

import com.calralia.office.realtime.impl.ConnectionStatus;
import com.calralia.office.tools.message.MessageChunk;

import org.json.JSONObject;

/**
 * The payload of a document connection's message to its clients: operations (a message chunk), the connection
 * status and a result object; each part may be null. {@link MessageData2JSON} writes it for the wire.
 */
public class MessageData {

    private final MessageChunk m_chunk;
    private final ConnectionStatus m_connectionStatus;
    private final JSONObject m_result;

    public MessageData(MessageChunk chunk, ConnectionStatus connectionStatus, JSONObject result) {
        m_chunk = chunk;
        m_connectionStatus = connectionStatus;
        m_result = result;
    }

    public MessageData(MessageChunk chunk, ConnectionStatus connectionStatus) {
        this(chunk, connectionStatus, null);
    }

    public MessageChunk getChunk() {
        return m_chunk;
    }

    public ConnectionStatus getConnectionStatus() {
        return m_connectionStatus;
    }

    public JSONObject getResult() {
        return m_result;
    }
}
