// Stand-in for the middleware host's AJAXRequestData: the parameters of one AJAX API request.
package com.calralia.ajax.requesthandler;

import java.util.LinkedHashMap;
import java.util.Map;

public class AJAXRequestData {

    private final Map<String, String> parameters = new LinkedHashMap<>();

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void putParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * The request body; this stand-in's requests carry their data as parameters.
     */
    public Object getData() {
        return null;
    }
}
