package com.calralia.office.document;

import org.json.JSONArray;

/**
 * A new empty document of one kind and language: its bytes, operations and fast-load HTML.
 */
public class EmptyDocData {

    private final String htmlDoc;

    private final JSONArray operations;

    private final byte[] document;

    public EmptyDocData(String htmlDoc, JSONArray operations, byte[] document) {
        this.htmlDoc = htmlDoc;
        this.operations = operations;
        this.document = document;
    }

    public String getHtmlDocString() {
        return htmlDoc;
    }

    public JSONArray getOperations() {
        return operations;
    }

    public byte[] getDocumentData() {
        return document;
    }
}
