/*
 * Carries a batch of client actions together with the ID of its sender, and converts it to and
 * from JSON. createFrom copies only the "actions" array into a fresh object, so a chunk built that
 * way reports no uuid. toJSON writes "actions" and the sender's string form. JSON errors in either
 * conversion are swallowed, keeping whatever was set before the error.
 */
package com.calralia.office.tools.message;

import com.calralia.realtime.packet.ID;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageChunk {

    private JSONObject m_messages;
    private ID m_sender;

    /**
     * Default constructor.
     */
    public MessageChunk() {
        super();
    }

    /**
     * Initializes a new {@link MessageChunk}.
     * @param messages
     * @param sender
     */
    public MessageChunk(JSONObject messages, ID sender) {
        super();
        m_messages = messages;
        m_sender = sender;
    }

    public JSONObject getOperations() {
        return m_messages;
    }
    
    public ID getSender() {
        return m_sender;
    }

    /**
     * The id the client gave the chunk ("uuid"), which it gets back as acknowledgement; null without one.
     */
    public String getUuid() {
        // A JSON null "uuid" counts as absent, so it gives null just like a missing key or missing
        // messages.
        return ((null != m_messages) && m_messages.hasAndNotNull("uuid")) ? m_messages.optString("uuid") : null;
    }
    
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        try {
            if ((null != m_messages) && m_messages.has("actions"))
                ret.put("actions", m_messages.getJSONArray("actions"));
            if (null != m_sender)
                ret.put("sender", m_sender.toString());
        } catch(JSONException e) {            
        }
        return ret;
    }
    
    public static MessageChunk createFrom(JSONObject jsonData, ID defaultSender) {
        JSONObject actions = null;
        ID sender = defaultSender;
        if (null != jsonData) {
            try {
                if (jsonData.has("actions")) {
                    actions = new JSONObject();
                    actions.put("actions", jsonData.getJSONArray("actions"));
                }
                // A non-null defaultSender wins; the "sender" field is only parsed when no default
                // was given.
                if (null == sender) {
                    if (jsonData.has("sender")) {
                        sender = new ID(jsonData.getString("sender"));
                    }
                }
            } catch(JSONException e) {
            }
        }
        // Null data with a null default sender gives null here, but actions alone or a sender
        // alone still yield a chunk.
        return ((null == actions) && (null == sender)) ? null : new MessageChunk(actions, sender);
    }
}
