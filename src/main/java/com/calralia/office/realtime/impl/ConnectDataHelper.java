/*
 * Read-only accessors over the JSON object a client sends when connecting: folder and file id,
 * previous rt id, session id, and local-storage version and OSN. Each getter tolerates a null
 * object and then returns null, false or -1. Otherwise org.json's opt methods give an empty string
 * or 0 for a missing key.
 */
package com.calralia.office.realtime.impl;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ConnectDataHelper {
    private final String PROP_CONNECTDATA_FOLDER_ID           = "folder_id";
    private final String PROP_CONNECTDATA_FILE_ID             = "id";
    private final String PROP_CONNECTDATA_OLD_RTID            = "oldrtId";
    private final String PROP_CONNECTDATA_SESSION_ID          = "session";
    private final String PROP_CONNECTDATA_LOCALSTORAGE_VERSION= "storageVersion";
    private final String PROP_CONNECTDATA_LOCALSTORAGE_OSN    = "storageOSN";
    
    private final JSONObject connectData;
    
    public ConnectDataHelper(JSONObject connectData) {
        this.connectData = connectData;
    }
    
    /**
     * Both keys must be present and non-empty; for example folder_id "" with a valid id still
     * gives false.
     */
    public boolean hasValidResource() {
        boolean result = false;
        if (null!=connectData && connectData.has(PROP_CONNECTDATA_FOLDER_ID) && connectData.has(PROP_CONNECTDATA_FILE_ID))
            result = StringUtils.isNotEmpty(connectData.optString(PROP_CONNECTDATA_FOLDER_ID)) && StringUtils.isNotEmpty(connectData.optString(PROP_CONNECTDATA_FILE_ID));
        return result;
    }
    
    public final String getFolderId() {
        return null!=connectData ? connectData.optString(PROP_CONNECTDATA_FOLDER_ID) : null;
    }
    public final String getFileId() {
        return null!=connectData ? connectData.optString(PROP_CONNECTDATA_FILE_ID) : null;
    }
    public final String getOldRTId() {
        return null!=connectData ? connectData.optString(PROP_CONNECTDATA_OLD_RTID) : null;
    }
    public final String getSessionId() {
        return null != connectData ? connectData.optString(PROP_CONNECTDATA_SESSION_ID) : null;
    }
    /**
     * Only the version decides validity; the OSN is not checked here, so getLocalStorageOSN may
     * still return 0 when its key is absent.
     */
    public final boolean hasValidLocalStorageData() {
        return null!=connectData ? StringUtils.isNotEmpty(connectData.optString(PROP_CONNECTDATA_LOCALSTORAGE_VERSION)) : false;
    }
    public final String getLocalStoragVersion() {
        return null!=connectData ? connectData.optString(PROP_CONNECTDATA_LOCALSTORAGE_VERSION) : null;
    }
    /**
     * -1 only for a null object; a missing or non-numeric storageOSN yields 0 from optInt.
     */
    public final int getLocalStorageOSN() {
        return null!=connectData ? connectData.optInt(PROP_CONNECTDATA_LOCALSTORAGE_OSN) : -1;
    }
}
