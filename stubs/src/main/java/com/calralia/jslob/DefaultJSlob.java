// Stand-in for the middleware host's DefaultJSlob: a JSlob over one JSON object.
package com.calralia.jslob;

import org.json.JSONObject;

public class DefaultJSlob implements JSlob {

    private final JSONObject jsonObject;

    public DefaultJSlob(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
