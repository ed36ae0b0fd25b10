package com.calralia.office.backup.restore;

/**
 * Thrown when the stored and the client operations of a document cannot be merged for a restore.
 */
public class RestoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode {
        /** the client operations do not reach back to the stored document */
        SYNC_NO_MERGE_POINT_ERROR,
        /** the operations cannot be read */
        SYNC_NOT_POSSIBLE_ERROR
    }

    public RestoreException(String message, ErrorCode errorCode) {
        super(message + " (" + errorCode + ")");
    }
}
