/*
 * Defines the fixed set of error codes as shared constants, each holding a number, its constant
 * name, an English description and an error class. The constructor is private, so the constants
 * below and the copies made by setErrorClass are the only instances. Codes are grouped by the
 * hundred per action: below 20 general, 200s create, 300s load, 400s save, 500s backup, 600s
 * hangup, 700s edit-rights switch, 800s rename, 900s copy and 1000 presenter. Callers test the
 * class through isError and isNoError, and serialize a code with getAsJSON.
 */
package com.calralia.office.tools.common.error;

import org.json.JSONObject;

/**
 * The error codes the office services answer with. The older document actions send them as JSON:
 * {@link #getAsJSON()} gives the code, its name, class and description, {@link #getAsJSONResultObject()}
 * wraps that under "error".
 */
public class ErrorCode {

    /**
     * Error classes are ordered by severity; isError compares with >=, so any class from
     * ERRORCLASS_ERROR upward counts as an error, fatal included.
     */
    public static final int ERRORCLASS_NO_ERROR = 0;
    /**
     * A warning is neither an error nor no error: isError and isNoError both return false for
     * class 1.
     */
    public static final int ERRORCLASS_WARNING = 1;
    public static final int ERRORCLASS_ERROR = 2;
    /** an error after which the pending operations cannot be kept */
    public static final int ERRORCLASS_FATAL_ERROR = 3;

    /**
     * The only constant in class ERRORCLASS_NO_ERROR, so isNoError holds for it and for any code
     * copied with setErrorClass(code, ERRORCLASS_NO_ERROR).
     */
    public static final ErrorCode NO_ERROR = new ErrorCode(0, "NO_ERROR", "No error", ERRORCLASS_NO_ERROR);
    /**
     * Nothing checks that numbers are unique, so a new constant must pick an unused number within
     * its action's hundred.
     */
    public static final ErrorCode GENERAL_UNKNOWN_ERROR = new ErrorCode(1, "GENERAL_UNKNOWN_ERROR", "An unknown error occurred", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_ARGUMENTS_ERROR = new ErrorCode(10, "GENERAL_ARGUMENTS_ERROR", "The request has missing or wrong arguments", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_FILE_NOT_FOUND_ERROR = new ErrorCode(11, "GENERAL_FILE_NOT_FOUND_ERROR", "The file could not be found", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_PERMISSION_READ_MISSING_ERROR = new ErrorCode(12, "GENERAL_PERMISSION_READ_MISSING_ERROR", "No permission to read the file", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_PERMISSION_WRITE_MISSING_ERROR = new ErrorCode(13, "GENERAL_PERMISSION_WRITE_MISSING_ERROR", "No permission to write the file", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_PERMISSION_CREATE_MISSING_ERROR = new ErrorCode(14, "GENERAL_PERMISSION_CREATE_MISSING_ERROR", "No permission to create a file in the folder", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_MEMORY_TOO_LOW_ERROR = new ErrorCode(15, "GENERAL_MEMORY_TOO_LOW_ERROR", "The server has not enough memory", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR = new ErrorCode(16, "GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR", "A server component needed for the request does not answer", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_SYSTEM_BUSY_ERROR = new ErrorCode(17, "GENERAL_SYSTEM_BUSY_ERROR", "The server is busy, please try again later", ERRORCLASS_ERROR);
    public static final ErrorCode GENERAL_BACKGROUNDSAVE_IN_PROGRESS_ERROR = new ErrorCode(18, "GENERAL_BACKGROUNDSAVE_IN_PROGRESS_ERROR", "The document is being saved in the background", ERRORCLASS_ERROR);
    /**
     * Declared apart from the other 300s, but its number 305 keeps it in the load group;
     * declaration order has no effect.
     */
    public static final ErrorCode LOADDOCUMENT_FILE_HAS_CHANGED_ERROR = new ErrorCode(305, "LOADDOCUMENT_FILE_HAS_CHANGED_ERROR", "The document was changed by someone else since it was opened", ERRORCLASS_ERROR);
    public static final ErrorCode SAVEDOCUMENT_FILE_HAS_CHANGED_ERROR = new ErrorCode(402, "SAVEDOCUMENT_FILE_HAS_CHANGED_ERROR", "The stored document was changed by someone else", ERRORCLASS_ERROR);
    public static final ErrorCode SAVEDOCUMENT_SAVE_IN_PROGRESS_ERROR = new ErrorCode(403, "SAVEDOCUMENT_SAVE_IN_PROGRESS_ERROR", "Another save of the document is still running", ERRORCLASS_ERROR);
    /**
     * Class 1, so isError is false even though the backup cannot be written.
     */
    public static final ErrorCode BACKUPFILE_WONT_WRITE_WARNING = new ErrorCode(505, "BACKUPFILE_WONT_WRITE_WARNING", "No backup file of the document can be written", ERRORCLASS_WARNING);
    public static final ErrorCode SWITCHEDITRIGHTS_IN_PROGRESS_WARNING = new ErrorCode(700, "SWITCHEDITRIGHTS_IN_PROGRESS_WARNING", "Edit rights are being passed to another user", ERRORCLASS_WARNING);
    public static final ErrorCode SWITCHEDITRIGHTS_NOT_POSSIBLE_SAVE_IN_PROGRESS_WARNING = new ErrorCode(701, "SWITCHEDITRIGHTS_NOT_POSSIBLE_SAVE_IN_PROGRESS_WARNING", "Edit rights cannot change while the document is saved", ERRORCLASS_WARNING);
    public static final ErrorCode SWITCHEDITRIGHTS_NEEDS_MORE_TIME_WARNING = new ErrorCode(702, "SWITCHEDITRIGHTS_NEEDS_MORE_TIME_WARNING", "Passing the edit rights needs more time", ERRORCLASS_WARNING);
    public static final ErrorCode RENAMEDOCUMENT_FAILED_ERROR = new ErrorCode(800, "RENAMEDOCUMENT_FAILED_ERROR", "The document could not be renamed", ERRORCLASS_ERROR);
    public static final ErrorCode RENAMEDOCUMENT_SAVE_IN_PROGRESS_WARNING = new ErrorCode(801, "RENAMEDOCUMENT_SAVE_IN_PROGRESS_WARNING", "The document is saved and then renamed", ERRORCLASS_WARNING);
    public static final ErrorCode RENAMEDOCUMENT_NOT_POSSIBLE_IN_PROGRESS_ERROR = new ErrorCode(802, "RENAMEDOCUMENT_NOT_POSSIBLE_IN_PROGRESS_ERROR", "A rename of the document is already running", ERRORCLASS_ERROR);
    public static final ErrorCode COPYDOCUMENT_FAILED_ERROR = new ErrorCode(900, "COPYDOCUMENT_FAILED_ERROR", "The document could not be copied", ERRORCLASS_ERROR);
    public static final ErrorCode COPYDOCUMENT_USERFOLDER_UNKOWN_ERROR = new ErrorCode(901, "COPYDOCUMENT_USERFOLDER_UNKOWN_ERROR", "The documents folder of the user is unknown", ERRORCLASS_ERROR);
    public static final ErrorCode COPYDOCUMENT_FILENAME_UNKNOWN_ERROR = new ErrorCode(902, "COPYDOCUMENT_FILENAME_UNKNOWN_ERROR", "The file name of the document is unknown", ERRORCLASS_ERROR);
    public static final ErrorCode COPYDOCUMENT_TEMPLATE_FORMAT_UNKOWN_ERROR = new ErrorCode(903, "COPYDOCUMENT_TEMPLATE_FORMAT_UNKOWN_ERROR", "No template format serves the document", ERRORCLASS_ERROR);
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
    /**
     * The only 500–504 code in the warning class; its neighbours 500 to 503 are errors.
     */
    public static final ErrorCode BACKUPDOCUMENT_RESTORE_DOCUMENT_PARTIAL_WRITTEN = new ErrorCode(504, "BACKUPDOCUMENT_RESTORE_DOCUMENT_PARTIAL_WRITTEN", "The restored document was written, but not all operations could be applied", ERRORCLASS_WARNING);
    public static final ErrorCode LOADDOCUMENT_ABORTED_BY_CLIENT_ERROR = new ErrorCode(304, "LOADDOCUMENT_ABORTED_BY_CLIENT_ERROR", "The client aborted loading the document", ERRORCLASS_ERROR);
    public static final ErrorCode HANGUP_NO_EDIT_RIGHTS_ERROR = new ErrorCode(600, "HANGUP_NO_EDIT_RIGHTS_ERROR", "The client sent operations without edit rights", ERRORCLASS_ERROR);
    public static final ErrorCode HANGUP_INVALID_OSN_DETECTED_ERROR = new ErrorCode(601, "HANGUP_INVALID_OSN_DETECTED_ERROR", "The operations of the client do not follow the state of the document", ERRORCLASS_ERROR);
    /**
     * Number 19 belongs to the general group despite being declared last.
     */
    public static final ErrorCode GENERAL_DOCUMENT_ALREADY_DISPOSED_ERROR = new ErrorCode(19, "GENERAL_DOCUMENT_ALREADY_DISPOSED_ERROR", "The document is not open (any more) on this server", ERRORCLASS_ERROR);

    /**
     * Written as "errorCode" in the JSON.
     */
    private final int code;

    /**
     * The constant's own name, written as "error" in the JSON and returned by toString.
     */
    private final String codeAsString;

    /**
     * Written as "errorDescription" in the JSON.
     */
    private final String description;

    /**
     * One of the ERRORCLASS_ values; the constructor does no range check, so setErrorClass stores
     * whatever int it is given.
     */
    private final int errorClass;

    /** a detail of this occurrence, e.g. the name of the user whose changes caused it */
    private volatile String value = null;

    /**
     * Only the constants and setErrorClass call this; value starts as null on each new instance.
     */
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

    /**
     * True for classes 2 and 3. For example, SAVEDOCUMENT_FAILED_ERROR (class 2) gives true, while
     * SWITCHEDITRIGHTS_IN_PROGRESS_WARNING (class 1) gives false.
     */
    public boolean isError() {
        return errorClass >= ERRORCLASS_ERROR;
    }

    public boolean isNoError() {
        return errorClass == ERRORCLASS_NO_ERROR;
    }

    /**
     * Builds a fresh object on each call. With org.json, putting a null value removes the key, so
     * "errorValue" appears only after setValue with a non-null string. Without a value,
     * HANGUP_NO_EDIT_RIGHTS_ERROR gives
     * {"errorClass":2,"errorCode":600,"error":"HANGUP_NO_EDIT_RIGHTS_ERROR","errorDescription":"The
     * client sent operations without edit rights"}.
     */
    public JSONObject getAsJSON() {
        return new JSONObject().put("errorClass", errorClass).put("errorCode", code).put("error", codeAsString)
            .put("errorDescription", description).put("errorValue", value);
    }

    /**
     * Stores the detail on this instance, which for a constant is the one object every user of
     * that constant shares; volatile makes the write visible to getAsJSON on other threads.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The same error in another error class.
     */
    public static ErrorCode setErrorClass(ErrorCode errorCode, int errorClass) {
        // Copies number, name and description but not value, so the copy starts without a detail.
        // It is a new object: == against the original constant is false, while getCode still
        // matches. For example, setErrorClass(GENERAL_SYSTEM_BUSY_ERROR, ERRORCLASS_WARNING) keeps
        // code 17, but isError turns false.
        return new ErrorCode(errorCode.code, errorCode.codeAsString, errorCode.description, errorClass);
    }

    /**
     * Calls getAsJSON on each call, so the value current at that moment is included.
     */
    public JSONObject getAsJSONResultObject() {
        return new JSONObject().put("error", getAsJSON());
    }

    /**
     * Gives the constant's name, for example "NO_ERROR", not the number or the description; string
     * concatenation and log output show this.
     */
    @Override
    public String toString() {
        return codeAsString;
    }
}
