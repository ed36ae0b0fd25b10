/*
 * Mutable result of a restore: an error code plus the restored file's name, id and folder, any of
 * which stay null when no file was written.
 */
package com.calralia.office.backup.restore;

import com.calralia.office.tools.common.error.ErrorCode;

public class RestoreData {

    /**
     * String key names for the four result values, in the same order as the fields below.
     */
    public final static String KEY_RESTORE_FILENAME = "restoredFileName";
    public final static String KEY_RESTORE_FILEID = "restoredFileId";
    public final static String KEY_RESTORE_FOLDERID = "restoredFolderId";
    public final static String KEY_RESTORE_ERRORCODE = "restoredErrorCode";

    /**
     * saveAsWithBackupDocumentAndOperations overwrites this at the end of each call, so it
     * reflects the final outcome even when the name, id or folder are null.
     */
    private ErrorCode errorCode;
    private String restoredFileName;
    private String restoredFileId;
    private String restoredFolderId;

    public RestoreData(ErrorCode errorCode, String restoredFileName, String restoredFileId, String restoredFolderId) {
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
