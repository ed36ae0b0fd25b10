package com.calralia.office.tools.error;

import com.calralia.exception.OXException;
import com.calralia.office.tools.common.error.ErrorCode;

/**
 * Maps a host exception to the error code the client gets.
 */
public class ExceptionToErrorCode {

    private ExceptionToErrorCode() {
    }

    /**
     * A missing file or folder gives GENERAL_FILE_NOT_FOUND_ERROR, a missing right the read or (when writing) write
     * permission error; anything else gives the default.
     */
    public static ErrorCode map(OXException e, ErrorCode defaultErrorCode, boolean writeAccess) {
        if (null != e) {
            switch (e.getCategory()) {
                case NOT_FOUND:
                    return ErrorCode.GENERAL_FILE_NOT_FOUND_ERROR;
                case PERMISSION_DENIED:
                    return writeAccess ? ErrorCode.GENERAL_PERMISSION_WRITE_MISSING_ERROR : ErrorCode.GENERAL_PERMISSION_READ_MISSING_ERROR;
                default:
                    break;
            }
        }
        return defaultErrorCode;
    }
}
