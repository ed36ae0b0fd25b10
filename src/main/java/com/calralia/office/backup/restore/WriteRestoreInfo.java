package com.calralia.office.backup.restore;

import com.calralia.file.storage.File;
import com.calralia.office.tools.common.error.ErrorCode;

/**
 * The outcome of writing a restored document into a new file: its error code, and the new file's name, id and meta
 * data.
 */
public class WriteRestoreInfo {

    private final ErrorCode errorCode;
    private final String restoredFileName;
    private final String restoredFileId;
    private final File restoredMetaData;

    public WriteRestoreInfo(ErrorCode errorCode, String restoredFileName, String restoredFileId, File restoredMetaData) {
        this.errorCode = errorCode;
        this.restoredFileName = restoredFileName;
        this.restoredFileId = restoredFileId;
        this.restoredMetaData = restoredMetaData;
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

    public File getRestoredMetaData() {
        return restoredMetaData;
    }
}
