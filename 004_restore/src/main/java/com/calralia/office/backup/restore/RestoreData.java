/*
 * Carries the result of a restore as one error code plus the name, id and folder id of the
 * restored file. The constructor fills all four fields, and each field has its own getter and
 * setter, so a caller can change any of them after construction.
 */
package com.calralia.office.backup.restore;

import com.calralia.office.tools.common.error.ErrorCode;

public class RestoreData {

    /**
     * There is one key name for each of the four fields, listed in the same order as the fields
     * below.
     */
    public static final String KEY_RESTORE_FILENAME = "restoredFileName";
    public static final String KEY_RESTORE_FILEID = "restoredFileId";
    public static final String KEY_RESTORE_FOLDERID = "restoredFolderId";
    public static final String KEY_RESTORE_ERRORCODE = "restoredErrorCode";

    private ErrorCode errorCode;
    private String restoredFileName;
    private String restoredFileId;
    private String restoredFolderId;

    /**
     * Values are stored as given without checks, so any field, including the error code, may be
     * null.
     */
    public RestoreData(ErrorCode errorCode, String restoredFileName, String restoredFileId, String restoredFolderId) {
        super();
        this.errorCode = errorCode;
        this.restoredFileName = restoredFileName;
        this.restoredFileId = restoredFileId;
        this.restoredFolderId = restoredFolderId;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getRestoredFileName() {
        return restoredFileName;
    }

    public String getRestoredFileId() {
        return restoredFileId;
    }

    public String getRestoredFolderId() {
        return restoredFolderId;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setRestoredFileName(String restoredFileName) {
        this.restoredFileName = restoredFileName;
    }

    public void setRestoredFileId(String restoredFileId) {
        this.restoredFileId = restoredFileId;
    }

    public void setRestoredFolderId(String restoredFolderId) {
        this.restoredFolderId = restoredFolderId;
    }
}
