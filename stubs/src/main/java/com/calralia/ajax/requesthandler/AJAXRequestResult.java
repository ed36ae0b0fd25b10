// Stand-in for the middleware host's AJAXRequestResult: the data an AJAX action answers.
package com.calralia.ajax.requesthandler;

public class AJAXRequestResult {

    private Object resultObject;

    public AJAXRequestResult() {
        this(null);
    }

    public AJAXRequestResult(Object resultObject) {
        this.resultObject = resultObject;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }
}
