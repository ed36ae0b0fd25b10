// Stand-in for the middleware host's AJAXRequestData: the parameters of one AJAX API request.
package com.calralia.ajax.requesthandler;

import java.util.LinkedHashMap;
import java.util.Map;

public class AJAXRequestData {

    private final Map<String, String> parameters = new LinkedHashMap<>();

    private String format;

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void putParameter(String name, String value) {
        parameters.put(name, value);
    }

    public String getFormat() {
        return format;
    }

    /**
     * The format of the answer: "json", or "file" for the bytes of a file holder.
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * The request body; this stand-in's requests carry their data as parameters.
     */
    public Object getData() {
        return null;
    }
}
