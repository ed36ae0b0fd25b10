/*
 * Plain mutable holder: only restoreId is fixed, every other field has a setter, and nothing
 * checks that the values agree with one another. The short constructor also stamps the current
 * time and leaves file name, mime type and both managed ids null. The long constructor takes every
 * value as given.
 */
package com.calralia.office.tools.directory;

/**
 * The backup state of an open document: the cluster member that keeps it, whether it is still open, the managed files
 * holding the document and its operations, and the operation state numbers and versions of the stored document (base)
 * and of the last stored operations (current).
 */
public class DocumentState {

    /**
     * Final and without a setter; the one field that stays the same for the life of the state.
     */
    private final DocRestoreID restoreId;
    private String uniqueInstanceId;
    /**
     * True when built with the short constructor.
     */
    private boolean active;
    /**
     * Milliseconds since the epoch; the short constructor takes System.currentTimeMillis() at
     * creation, and setTimeStamp replaces it.
     */
    private long timeStamp;
    private String fileName;
    private String mimeType;
    /**
     * Both managed ids are null until set when the short constructor is used.
     */
    private String managedDocFileId;
    private String managedOpsFileId;
    /**
     * Base and current change independently. For example, new DocumentState(id, inst, 5, "v1")
     * gives base and current 5 and "v1", until setCurrentOSN(8) moves current alone to 8.
     */
    private int baseOSN;
    private String baseVersion;
    private int currentOSN;
    private String currentVersion;

    /**
     * A new active state whose current osn and version are the base ones.
     */
    public DocumentState(DocRestoreID restoreId, String uniqueInstanceId, int baseOSN, String version) {
        // Passes baseOSN and version twice, once as base and once as current.
        this(restoreId, uniqueInstanceId, true, System.currentTimeMillis(), null, null, null, null, baseOSN, version, baseOSN, version);
    }

    /**
     * Stores each argument as given, without checking it.
     */
    public DocumentState(DocRestoreID restoreId, String uniqueInstanceId, boolean active, long timeStamp, String fileName, String mimeType,
        String managedDocFileId, String managedOpsFileId, int baseOSN, String baseVersion, int currentOSN, String currentVersion) {
        this.restoreId = restoreId;
        this.uniqueInstanceId = uniqueInstanceId;
        this.active = active;
        this.timeStamp = timeStamp;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.managedDocFileId = managedDocFileId;
        this.managedOpsFileId = managedOpsFileId;
        this.baseOSN = baseOSN;
        this.baseVersion = baseVersion;
        this.currentOSN = currentOSN;
        this.currentVersion = currentVersion;
    }

    public DocRestoreID getRestoreId() {
        return restoreId;
    }

    public String getUniqueInstanceId() {
        return uniqueInstanceId;
    }

    public void setUniqueInstanceId(String uniqueInstanceId) {
        this.uniqueInstanceId = uniqueInstanceId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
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

    public String getManagedDocFileId() {
        return managedDocFileId;
    }

    public void setManagedDocFileId(String managedDocFileId) {
        this.managedDocFileId = managedDocFileId;
    }

    public String getManagedOpsFileId() {
        return managedOpsFileId;
    }

    public void setManagedOpsFileId(String managedOpsFileId) {
        this.managedOpsFileId = managedOpsFileId;
    }

    public int getBaseOSN() {
        return baseOSN;
    }

    public void setBaseOSN(int baseOSN) {
        this.baseOSN = baseOSN;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public void setBaseVersion(String baseVersion) {
        this.baseVersion = baseVersion;
    }

    public int getCurrentOSN() {
        return currentOSN;
    }

    public void setCurrentOSN(int currentOSN) {
        this.currentOSN = currentOSN;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }
}
