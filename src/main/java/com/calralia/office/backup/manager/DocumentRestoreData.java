package com.calralia.office.backup.manager;

import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.tools.common.error.ErrorCode;

import java.io.InputStream;

import org.json.JSONArray;

/**
 * What the backup of a document holds for a restore: the stored document stream with its osn and version, the
 * operations stored since then up to the current osn, the managed resources, file name and mime type. The error code
 * stays NO_ERROR unless a part of the backup could not be read; without a document stream (an unknown document) there is
 * no backup, which BACKUPDOCUMENT_BASEDOCSTREAM_NOT_FOUND tells.
 */
public class DocumentRestoreData {

    private ErrorCode errorCode = ErrorCode.NO_ERROR;
    private int baseOSN;
    private String baseVersion;
    private int osn;
    private String fileName;
    private String mimeType;
    private InputStream inputStream;
    private ResourceManager resourceManager;
    private JSONArray operations;

    public DocumentRestoreData() {
    }

    public ErrorCode getErrorCode() {
        return (errorCode.isNoError() && (null == inputStream)) ? ErrorCode.BACKUPDOCUMENT_BASEDOCSTREAM_NOT_FOUND : errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public int getBaseOSN() {
        return baseOSN;
    }

    public void setBaseOSN(int baseOSN) {
        this.baseOSN = baseOSN;
    }

    public void setBaseVersion(String baseVersion) {
        this.baseVersion = baseVersion;
    }

    public int getOSN() {
        return osn;
    }

    public void setOSN(int osn) {
        this.osn = osn;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public JSONArray getOperations() {
        return operations;
    }

    public void setOperations(JSONArray operations) {
        this.operations = operations;
    }
}
