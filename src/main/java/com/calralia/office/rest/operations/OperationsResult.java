/*
 * Immutable carrier for the outcome of loading a document as operations. Callers check the error
 * code first; only a successful result fills the HTML, preview, operations and hash.
 */
package com.calralia.office.rest.operations;

import com.calralia.office.tools.common.error.ErrorCode;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of loading a document as operations: the error code, and on success the operations, preview, HTML and
 * the hash of the file.
 */
public class OperationsResult implements OperationDataAccess {

    private final ErrorCode errorCode;
    private final String htmlDoc;
    private final JSONObject preview;
    private final JSONArray operations;
    private final String hash;

    /**
     * Failure form: delegates with null HTML, preview, operations and hash, so reading the data
     * getters after an error yields null.
     */
    public OperationsResult(ErrorCode errorCode) {
        this(errorCode, null, null, null, null);
    }

    /**
     * Stores the given references directly; the JSON objects are not copied, so later changes by
     * the caller show through the getters.
     */
    public OperationsResult(ErrorCode errorCode, String htmlDoc, JSONObject preview, JSONArray operations, String hash) {
        this.errorCode = errorCode;
        this.htmlDoc = htmlDoc;
        this.preview = preview;
        this.operations = operations;
        this.hash = hash;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public JSONArray getOperations() {
        return operations;
    }

    @Override
    public JSONObject getPreviewData() {
        return preview;
    }

    @Override
    public String getHtmlDoc() {
        return htmlDoc;
    }
}
