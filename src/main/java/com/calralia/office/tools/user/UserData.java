/*
 * Holds the data a client joined with. Every field is final except clientUid, which only the
 * four-argument rt2 constructor sets, after it has delegated to the full constructor. The
 * seven-argument constructor fills the local storage fields with null and -1. The getters return
 * the fields as stored, except the realtime id, which is turned into text.
 */
package com.calralia.office.tools.user;

import com.calralia.realtime.packet.ID;

/**
 * The data a client of a realtime document connection joined with.
 */
public class UserData {

    private final String folderId;
    private final String fileId;
    private final String oldRTId;
    private final String sessionId;
    private final ID userRTId;
    private final boolean fastEmptyState;
    private final String encryptionInfo;
    private final String localStorageVersion;
    /**
     * Is -1 when no local storage state was given, as both shorter constructors pass.
     */
    private final int localStorageOSN;
    /**
     * Not final because the rt2 constructor assigns it after its this(...) call. It stays null for
     * clients built with the other two constructors.
     */
    private String clientUid = null;

    public UserData(String folderId, String fileId, String oldRTId, String sessionId, ID userRTId, boolean fastEmptyState, String encryptionInfo) {
        this(folderId, fileId, oldRTId, sessionId, userRTId, fastEmptyState, encryptionInfo, null, -1);
    }

    public UserData(String folderId, String fileId, String oldRTId, String sessionId, ID userRTId, boolean fastEmptyState, String encryptionInfo,
        String localStorageVersion, int localStorageOSN) {
        this.folderId = folderId;
        this.fileId = fileId;
        this.oldRTId = oldRTId;
        this.sessionId = sessionId;
        this.userRTId = userRTId;
        this.fastEmptyState = fastEmptyState;
        this.encryptionInfo = encryptionInfo;
        this.localStorageVersion = localStorageVersion;
        this.localStorageOSN = localStorageOSN;
    }

    /**
     * A client of an rt2 document processor: its client uid instead of a realtime id.
     */
    public UserData(String folderId, String fileId, String sessionId, String clientUid) {
        // An rt2 client has no old or realtime id, no fast empty state, no encryption info and no
        // local storage, so these get null, false, null, null and -1.
        this(folderId, fileId, null, sessionId, null, false, null, null, -1);
        this.clientUid = clientUid;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getOldRTId() {
        return oldRTId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getClientUid() {
        return clientUid;
    }

    /**
     * The realtime id of the client as text, null when there is none.
     */
    public String getUserRTId() {
        // Converts on each call, so callers get text while the field keeps the ID object.
        return (null == userRTId) ? null : userRTId.toString();
    }

    public boolean getFastEmptyState() {
        return fastEmptyState;
    }

    public String getEncryptionInfo() {
        return encryptionInfo;
    }

    public String getLocalStorageVersion() {
        return localStorageVersion;
    }

    public int getLocalStorageOSN() {
        return localStorageOSN;
    }
}
