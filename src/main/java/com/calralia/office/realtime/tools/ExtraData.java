package com.calralia.office.realtime.tools;

import org.apache.commons.logging.Log;
import org.json.JSONObject;

/**
 * The extra properties of a message's result; a property that cannot be set is logged under the caller's name.
 */
public class ExtraData {

    private final Log m_log;
    private final String m_caller;
    private final JSONObject m_json = new JSONObject();

    public ExtraData(Log log, String caller) {
        m_log = log;
        m_caller = caller;
    }

    /**
     * A null value removes the property.
     */
    public void setProperty(String name, Object value) {
        try {
            m_json.put(name, value);
        } catch (RuntimeException e) {
            m_log.warn("RT connection: " + m_caller + " could not set " + name, e);
        }
    }

    public JSONObject getJSON() {
        return m_json;
    }
}
