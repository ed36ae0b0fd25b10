package com.calralia.office.tools.common.error;

/**
 * The error codes the office services answer with.
 */
public class ErrorCode {

    public static final ErrorCode GENERAL_FILE_NOT_FOUND_ERROR = new ErrorCode(11, "GENERAL_FILE_NOT_FOUND_ERROR");

    private final int code;

    private final String codeAsString;

    private ErrorCode(int code, String codeAsString) {
        this.code = code;
        this.codeAsString = codeAsString;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return codeAsString;
    }
}
