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
    public static final ErrorCode GENERAL_UNKNOWN_ERROR = new ErrorCode(1, "GENERAL_UNKNOWN_ERROR", "An unknown error occurred", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_ARGUMENTS_ERROR = new ErrorCode(10, "GENERAL_ARGUMENTS_ERROR", "The request has missing or wrong arguments", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_FILE_NOT_FOUND_ERROR = new ErrorCode(11, "GENERAL_FILE_NOT_FOUND_ERROR", "The file could not be found", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_PERMISSION_READ_MISSING_ERROR = new ErrorCode(12, "GENERAL_PERMISSION_READ_MISSING_ERROR", "No permission to read the file", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_PERMISSION_WRITE_MISSING_ERROR = new ErrorCode(13, "GENERAL_PERMISSION_WRITE_MISSING_ERROR", "No permission to write the file", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_PERMISSION_CREATE_MISSING_ERROR = new ErrorCode(14, "GENERAL_PERMISSION_CREATE_MISSING_ERROR", "No permission to create a file in the folder", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_MEMORY_TOO_LOW_ERROR = new ErrorCode(15, "GENERAL_MEMORY_TOO_LOW_ERROR", "The server has not enough memory", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR = new ErrorCode(16, "GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR", "A server component needed for the request does not answer", ERRORCLASS_ERROR);
    public static final ErrorCode CREATEDOCUMENT_CONVERSION_FAILED_ERROR = new ErrorCode(200, "CREATEDOCUMENT_CONVERSION_FAILED_ERROR", "The document could not be converted", ERRORCLASS_ERROR);
    public static final ErrorCode CREATEDOCUMENT_CANNOT_READ_TEMPLATEFILE_ERROR = new ErrorCode(201, "CREATEDOCUMENT_CANNOT_READ_TEMPLATEFILE_ERROR", "The template file could not be read", ERRORCLASS_ERROR);
    public static final ErrorCode CREATEDOCUMENT_CANNOT_READ_DEFAULTTEMPLATEFILE_ERROR = new ErrorCode(202, "CREATEDOCUMENT_CANNOT_READ_DEFAULTTEMPLATEFILE_ERROR", "The default template file could not be read", ERRORCLASS_ERROR);
    public static final ErrorCode LOADDOCUMENT_FAILED_ERROR = new ErrorCode(300, "LOADDOCUMENT_FAILED_ERROR", "The document could not be loaded", ERRORCLASS_ERROR);
    public static final ErrorCode LOADDOCUMENT_CANNOT_RETRIEVE_OPERATIONS_ERROR = new ErrorCode(301, "LOADDOCUMENT_CANNOT_RETRIEVE_OPERATIONS_ERROR", "The operations of the document could not be retrieved", ERRORCLASS_ERROR);
    public static final ErrorCode LOADDOCUMENT_NO_FILTER_FOR_DOCUMENT_ERROR = new ErrorCode(302, "LOADDOCUMENT_NO_FILTER_FOR_DOCUMENT_ERROR", "No filter can load the document", ERRORCLASS_ERROR);
    public static final ErrorCode LOADDOCUMENT_COMPLEXITY_TOO_HIGH_ERROR = new ErrorCode(303, "LOADDOCUMENT_COMPLEXITY_TOO_HIGH_ERROR", "The document is too large or too complex to be loaded", ERRORCLASS_ERROR);
    public static final ErrorCode SAVEDOCUMENT_FAILED_ERROR = new ErrorCode(400, "SAVEDOCUMENT_FAILED_ERROR", "The document could not be saved", ERRORCLASS_ERROR);
    public static final ErrorCode SAVEDOCUMENT_FAILED_FILTER_OPERATION_ERROR = new ErrorCode(401, "SAVEDOCUMENT_FAILED_FILTER_OPERATION_ERROR", "The filter could not apply all operations while saving", ERRORCLASS_ERROR);
    public static final ErrorCode PRESENTER_MAX_PARTICIPANTS_FOR_PRESENTATION_REACHED_ERROR = new ErrorCode(1000, "PRESENTER_MAX_PARTICIPANTS_FOR_PRESENTATION_REACHED_ERROR", "The presentation has reached its maximum number of participants", ERRORCLASS_ERROR);
    public static final ErrorCode BACKUPDOCUMENT_BASEDOCSTREAM_NOT_FOUND = new ErrorCode(500, "BACKUPDOCUMENT_BASEDOCSTREAM_NOT_FOUND", "The backup of the document could not be read", ERRORCLASS_ERROR);
    public static final ErrorCode BACKUPDOCUMENT_CLIENTACTIONS_MALFORMED = new ErrorCode(501, "BACKUPDOCUMENT_CLIENTACTIONS_MALFORMED", "The operations of the client are malformed", ERRORCLASS_ERROR);
    public static final ErrorCode BACKUPDOCUMENT_SYNC_NOT_POSSIBLE = new ErrorCode(502, "BACKUPDOCUMENT_SYNC_NOT_POSSIBLE", "The backup and the operations of the client could not be merged", ERRORCLASS_ERROR);
    public static final ErrorCode BACKUPDOCUMENT_SERVICE_NOT_AVAILABLE = new ErrorCode(503, "BACKUPDOCUMENT_SERVICE_NOT_AVAILABLE", "The backup service is not available", ERRORCLASS_ERROR);
    public static final ErrorCode BACKUPDOCUMENT_RESTORE_DOCUMENT_PARTIAL_WRITTEN = new ErrorCode(504, "BACKUPDOCUMENT_RESTORE_DOCUMENT_PARTIAL_WRITTEN", "The restored document was written, but not all operations could be applied", ERRORCLASS_WARNING);
    public static final ErrorCode LOADDOCUMENT_ABORTED_BY_CLIENT_ERROR = new ErrorCode(304, "LOADDOCUMENT_ABORTED_BY_CLIENT_ERROR", "The client aborted loading the document", ERRORCLASS_ERROR);
    public static final ErrorCode HANGUP_NO_EDIT_RIGHTS_ERROR = new ErrorCode(600, "HANGUP_NO_EDIT_RIGHTS_ERROR", "The client sent operations without edit rights", ERRORCLASS_ERROR);
    public static final ErrorCode HANGUP_INVALID_OSN_DETECTED_ERROR = new ErrorCode(601, "HANGUP_INVALID_OSN_DETECTED_ERROR", "The operations of the client do not follow the state of the document", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_DOCUMENT_ALREADY_DISPOSED_ERROR = new ErrorCode(17, "GENERAL_DOCUMENT_ALREADY_DISPOSED_ERROR", "The document is not open (any more) on this server", ERRORCLASS_ERROR);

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

    public String getCodeAsStringConstant() {
        return codeAsString;
    }

    public String getDescription() {
        return description;
    }

    public int getErrorClass() {
        return errorClass;
    }

    public boolean isError() {
        return errorClass >= ERRORCLASS_ERROR;
    }

    public boolean isNoError() {
        return errorClass == ERRORCLASS_NO_ERROR;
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
