/*
 * Holds a document's synchronization state and serializes it to a JSONObject. The state covers
 * folder and file ids, file version, the document operation state number (OSN), versioning
 * support, file name and restore id. The OSN starts at -1, and isValidSyncInfo reports false until
 * an OSN other than -1 is set. toJSON writes JSONObject.NULL for unset strings.
 */
package com.calralia.office.tools.doc;

import org.apache.commons.logging.Log;
import org.json.JSONException;
import org.json.JSONObject;

public class Sync {
    /**
     * A sentinel meaning that no OSN is known yet.
     */
    private final int SYNC_UNKNOWN_DOCOSN   = -1;
    private final String SYNC_FOLDERID      = "folderId";
    private final String SYNC_FILEID        = "fileId";
    private final String SYNC_DOCOSN        = "document-osn";
    private final String SYNC_FILEVERSION   = "fileVersion";
    private final String SYNC_SUPPORTSVERSIONS = "supportsVersions";
    private final String SYNC_FILENAME      = "fileName";
    private final String SYNC_RESTOREID     = "restore_id";
    public static final String SYNC_INFO    = "syncInfo";
    private int m_documentOperationStateNumber = SYNC_UNKNOWN_DOCOSN;
    private String m_version;
    private final String m_folderId;
    private final String m_fileId;
    private String m_fileName;
    /**
     * Versioning support is assumed until setSupportsVersions says otherwise.
     */
    private boolean m_supportsVersions = true;
    private String m_restoreID;
    private final Log m_log;

    public Sync(Log log, String folderId, String fileId) {
        m_log = log;
        m_folderId = folderId;
        m_fileId = fileId;
        m_supportsVersions = true;
    }

    /**
     * Setting the OSN back to -1 makes the info invalid again.
     */
    public boolean isValidSyncInfo() {
        return m_documentOperationStateNumber != SYNC_UNKNOWN_DOCOSN;
    }

    /**
     * Sets the version and the OSN together, so both come from the same update.
     */
    public void updateSyncInfo(String version, int docOSN) {
        m_version = version;
        m_documentOperationStateNumber = docOSN;
    }

    public void updateFileVersion(String version) {
        m_version = version;
    }

    public void updateDocmentOSN(int docOSN) {
        m_documentOperationStateNumber = docOSN;
    }

    public void setSupportsVersions(boolean supportsVersions) {
        m_supportsVersions = supportsVersions;
    }

    public void setFileName(String fileName) {
        m_fileName = fileName;
    }

    public void setRestoreID(String restoreID) {
        m_restoreID = restoreID;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(SYNC_FOLDERID, m_folderId);
            jsonObject.put(SYNC_FILEID, m_fileId);
            // JSONObject.put removes a key when the value is null, so JSONObject.NULL keeps the
            // key present with an explicit null.
            jsonObject.put(SYNC_FILEVERSION, m_version == null ? JSONObject.NULL : m_version);
            jsonObject.put(SYNC_DOCOSN, m_documentOperationStateNumber);
            jsonObject.put(SYNC_SUPPORTSVERSIONS, m_supportsVersions);
            jsonObject.put(SYNC_FILENAME, m_fileName == null ? JSONObject.NULL : m_fileName);
            jsonObject.put(SYNC_RESTOREID, m_restoreID == null ? JSONObject.NULL : m_restoreID);
        } catch (JSONException e) {
            // On failure, the object is returned holding only the keys put before the exception.
            m_log.error("Exception caught while setting sync data", e);
        }
        return jsonObject;
    }
}
