package com.calralia.office.tools.common.error;

import org.json.JSONObject;

/**
 * The error codes the office services answer with. The older document actions send them as JSON:
 * {@link #getAsJSON()} gives the code, its name, class and description, {@link #getAsJSONResultObject()}
 * wraps that under "error".
 */
public class ErrorCode {

    public static final int ERRORCLASS_NO_ERROR = 0;
    public static final int ERRORCLASS_WARNING = 1;
    public static final int ERRORCLASS_ERROR = 2;

    public static final ErrorCode NO_ERROR = new ErrorCode(0, "NO_ERROR", "No error", ERRORCLASS_NO_ERROR);
    public static final ErrorCode GENERAL_FILE_NOT_FOUND_ERROR = new ErrorCode(11, "GENERAL_FILE_NOT_FOUND_ERROR", "The file could not be found", ERRORCLASS_ERROR);
    public static final ErrorCode PRESENTER_MAX_PARTICIPANTS_FOR_PRESENTATION_REACHED_ERROR = new ErrorCode(1000, "PRESENTER_MAX_PARTICIPANTS_FOR_PRESENTATION_REACHED_ERROR", "The presentation has reached its maximum number of participants", ERRORCLASS_ERROR);

    private final int code;

    private final String codeAsString;

    private final String description;

    private final int errorClass;

    private ErrorCode(int code, String codeAsString, String description, int errorClass) {
        this.code = code;
        this.codeAsString = codeAsString;
        this.description = description;
        this.errorClass = errorClass;
    }

    public int getCode() {
        return code;
    }

    public JSONObject getAsJSON() {
        return new JSONObject().put("errorClass", errorClass).put("errorCode", code).put("error", codeAsString)
            .put("errorDescription", description);
    }

    public JSONObject getAsJSONResultObject() {
        return new JSONObject().put("error", getAsJSON());
    }

    @Override
    public String toString() {
        return codeAsString;
    }
}
