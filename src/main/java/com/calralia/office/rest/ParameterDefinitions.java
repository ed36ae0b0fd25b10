/*
 * Holds the request parameter names and subaction values read by the REST actions; the private
 * constructor keeps this constant holder from being instantiated.
 */
package com.calralia.office.rest;

public class ParameterDefinitions {

    public static final String PARAM_FILE_ID = "id";
    public static final String PARAM_FOLDER_ID = "folder_id";
    public static final String PARAM_VERSION = "version";
    public static final String PARAM_TYPE = "type";
    /**
     * A non-empty value of this parameter makes document loading decrypt the file with the given
     * code.
     */
    public static final String PARAM_AUTH_CODE = "cryptoAuth";
    /**
     * Used as the subaction when the request names none.
     */
    public static final String PARAM_SUBACTION_OPEN = "open";
    public static final String PARAM_SUBACTION_CLOSE = "close";
    public static final String PARAM_SUB_ACTION = "subaction";
    public static final String PARAM_SUBACTION_PREFETCH  = "prefetch";
    public static final String PARAM_REMOVE_FILE_ID = "remove_file_id";

 // - private constructor for helperclass ------------------

    private ParameterDefinitions() { }
}
