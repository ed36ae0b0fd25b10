/*
 * Holds a snapshot of a stored document's properties: ids, name, size, dates, title, MIME type,
 * version, lock holder and a binary-converted flag. An instance is built from a bare name, type
 * and length, from a storage file record plus lock info, or from a StreamInfo's metadata record.
 * After construction only the write-protection state can change, through its set and reset
 * methods. The two record-based constructors take the flag from the record's meta map via
 * setBinaryConverted. createJSONObject turns an instance into a JSON descriptor of the identifying
 * fields plus a last-opened timestamp.
 */
package com.calralia.office.tools.doc;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentMetaData implements Cloneable {

    /**
     * Key in a storage meta map whose Boolean value sets isBinaryConverted; setBinaryConverted
     * reads the key and then removes it.
     */
    public static final String META_BINARY_CONVERTED = "binary_converted";

    private String lockedByUser = "";
    private java.util.Date lockedUntil = null;
    private long fileSize = 0;
    private String fileName = "";

    private final String folderId;
    private final String fileId;
    private final java.util.Date lastModified;
    private final java.util.Date created;
    private final String title;
    private final String mimeType;
    private final String fileVersion;
    private final int lockedByUserId;
    private boolean isBinaryConverted = false;
    private Boolean optWriteProtected = null;  // null if the state of the write protection is not determined

    /**
     * Describes content not yet tied to a stored file: folder id, file id and version are null,
     * the title is empty and no lock is recorded. Both dates are set to the moment of construction
     * as two separate Date objects. The int length widens to the long size, so this path cannot
     * carry a size above Integer.MAX_VALUE.
     */
    public DocumentMetaData(String fileName, String mimeType, int contentLength) {
        this.mimeType = mimeType;
        this.fileName = fileName;
        title = "";
        fileVersion = null;
        lockedByUserId = 0;
        lastModified = new java.util.Date();
        created = new java.util.Date();
        folderId = null;
        fileId = null;
        fileSize = contentLength;
    }

    /**
     * Copies the storage record's properties, but the lock holder's name and id come from the
     * arguments; only the lock expiry comes from the record.
     */
    public DocumentMetaData(com.calralia.file.storage.File metaData, String lockedByUser, int lockedByUserId) {
        this.lockedByUser = lockedByUser;
        this.lockedUntil = metaData.getLockedUntil();
        this.lockedByUserId = lockedByUserId;
        this.fileSize = metaData.getFileSize(); // document file properties specific:
        this.fileName = metaData.getFileName();
        folderId = metaData.getFolderId();
        fileId = metaData.getId();
        lastModified = metaData.getLastModified();
        created = metaData.getCreated();
        title = metaData.getTitle();
        mimeType = metaData.getFileMIMEType();
        fileVersion = metaData.getVersion();
        // Deletes the flag's key from the record's own meta map, so the caller's map is changed as
        // a side effect.
        setBinaryConverted(metaData.getMeta());
    }

    /**
     * Same mapping as the record constructor, with the lock holder's name and id taken from the
     * StreamInfo and every other field from its metadata record.
     */
    public DocumentMetaData(StreamInfo streamInfo) {
        this.lockedByUser = streamInfo.getLockedByUser();
        this.lockedUntil = streamInfo.getMetaData().getLockedUntil();
        this.lockedByUserId = streamInfo.getLockedByUserId();
        this.fileSize = streamInfo.getMetaData().getFileSize(); // document file properties specific:
        this.fileName = streamInfo.getMetaData().getFileName();
        folderId = streamInfo.getMetaData().getFolderId();
        fileId = streamInfo.getMetaData().getId();
        lastModified = streamInfo.getMetaData().getLastModified();
        created = streamInfo.getMetaData().getCreated();
        title = streamInfo.getMetaData().getTitle();
        mimeType = streamInfo.getMetaData().getFileMIMEType();
        fileVersion = streamInfo.getMetaData().getVersion();
        setBinaryConverted(streamInfo.getMetaData().getMeta());
    }

    /**
     * Field-by-field copy used by clone. The Date references are shared rather than duplicated, so
     * mutating a Date obtained from one copy's getter also changes the other copy.
     */
    private DocumentMetaData(DocumentMetaData docMetaData) {
        this.lockedByUser = docMetaData.lockedByUser;
        this.lockedUntil = docMetaData.lockedUntil;
        this.lockedByUserId = docMetaData.lockedByUserId;
        this.fileSize = docMetaData.fileSize; // document file properties specific:
        this.fileName = docMetaData.fileName;
        this.folderId = docMetaData.folderId;
        this.fileId = docMetaData.fileId;
        this.lastModified = docMetaData.lastModified;
        this.created = docMetaData.created;
        this.title = docMetaData.title;
        this.mimeType = docMetaData.mimeType;
        this.fileVersion = docMetaData.fileVersion;
        this.isBinaryConverted = docMetaData.isBinaryConverted;
        this.optWriteProtected = docMetaData.optWriteProtected;
    }

    /**
     * Returns null when metaData is null or when a JSONException is raised. Dates are written as
     * epoch milliseconds and are left out when absent. With a null last_opened, the current time
     * is written instead.
     */
    public static JSONObject createJSONObject(DocumentMetaData metaData, Date last_opened) {
        JSONObject fileDescriptor = null;
        if (null != metaData) {
            try {
                final JSONObject tmp = new JSONObject();
                tmp.put(com.calralia.file.storage.File.Field.FOLDER_ID.getName(), metaData.getFolderId());
                tmp.put(com.calralia.file.storage.File.Field.ID.getName(), metaData.getFileId());
                tmp.put(com.calralia.file.storage.File.Field.FILENAME.getName(), metaData.getFileName());
                if (metaData.getLastModified() != null) {
                    tmp.put(com.calralia.file.storage.File.Field.LAST_MODIFIED.getName(), metaData.getLastModified().getTime());
                }
                if (metaData.getCreated() != null) {
                    tmp.put(com.calralia.file.storage.File.Field.CREATED.getName(), metaData.getCreated().getTime());
                }
                tmp.put(com.calralia.file.storage.File.Field.TITLE.getName(), metaData.getTitle());
                tmp.put(com.calralia.file.storage.File.Field.FILE_MIMETYPE.getName(), metaData.getMimeType());
                tmp.put("last_opened", null != last_opened ? last_opened.getTime() : new Date().getTime());
                fileDescriptor = tmp;
            } catch (JSONException e) { }
        }
        return fileDescriptor;
    }

    @Override
    public DocumentMetaData clone() {
        return new DocumentMetaData(this);
    }

    public void setWriteProtectedState(boolean isWriteProtected) {
        // Moves the state from undetermined to known until resetWriteProtectedState clears it back
        // to null.
        this.optWriteProtected = new Boolean(isWriteProtected);
    }

    public void resetWriteProtectedState() {
        optWriteProtected = null;
    }

    /**
     * Returns null while the state is undetermined, so unboxing without a check throws
     * NullPointerException.
     */
    public Boolean getWriteProtectedState() {
        return optWriteProtected;
    }

    /**
     * With a null map the flag keeps its current value. A missing key and Boolean.FALSE both give
     * false. A value of any other type throws ClassCastException at the cast.
     */
    protected void setBinaryConverted(Map<String, Object> meta) {
        if (null != meta) {
            final Boolean metaBinaryConverted = (Boolean) meta.get(META_BINARY_CONVERTED);
            this.isBinaryConverted = null != metaBinaryConverted && metaBinaryConverted.booleanValue();
            meta.remove(META_BINARY_CONVERTED);
        }
    }

    public String getLockedByUser() {
        return lockedByUser;
    }

    public java.util.Date getLockedUntil() {
        return lockedUntil;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFileId() {
        return fileId;
    }

    public java.util.Date getLastModified() {
        return lastModified;
    }

    public java.util.Date getCreated() {
        return created;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getVersion() {
        return fileVersion;
    }

    public boolean isBinaryConverted() {
        return isBinaryConverted;
    }

    public int getLockedByUserId() {
        return lockedByUserId;
    }
}
