package com.calralia.office.rest.operations;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The operations of a loaded document, with its preview (spreadsheets) and fast-load HTML (text).
 */
public interface OperationDataAccess {

    JSONArray getOperations();

    JSONObject getPreviewData();

    String getHtmlDoc();
}
