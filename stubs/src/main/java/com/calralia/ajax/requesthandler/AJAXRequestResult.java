// Stand-in for the middleware host's AJAXRequestResult: the data an AJAX action answers.
package com.calralia.ajax.requesthandler;

public class AJAXRequestResult {

    private Object resultObject;

    private String format = "json";

    private int httpStatusCode = 200;

    public AJAXRequestResult() {
        this(null);
    }

    public AJAXRequestResult(Object resultObject) {
        this.resultObject = resultObject;
    }

    public AJAXRequestResult(Object resultObject, String format) {
        this.resultObject = resultObject;
        this.format = format;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public String getFormat() {
        return format;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
}
