/*
 * Builds the texts the debug log uses to name a document and to report a connection's clients. The
 * UserData variant delegates to the folder and file variant, and a missing user data, folder id or
 * file id reads as "unknown" instead of failing.
 */
package com.calralia.office.realtime.tools;

import com.calralia.office.realtime.impl.ConnectionStatus;
import com.calralia.office.tools.user.UserData;

import org.apache.commons.logging.Log;

/**
 * Texts for the debug log of document connections.
 */
public class DebugHelper {

    private DebugHelper() {
    }

    public static String getDocumentFolderAndFileId(UserData userData) {
        return (null == userData) ? "unknown" : getDocumentFolderAndFileId(userData.getFolderId(), userData.getFileId());
    }

    public static String getDocumentFolderAndFileId(String folderId, String fileId) {
        return "folder: " + ((null == folderId) ? "unknown" : folderId) + ", file: " + ((null == fileId) ? "unknown" : fileId);
    }

    public static void debugLogActiveClients(Log log, ConnectionStatus connectionStatus) {
        // Without a logger or a status, nothing is logged, so callers need no null checks.
        if ((null != log) && (null != connectionStatus)) {
            log.debug("RT connection: Active clients = " + connectionStatus.getActiveUsers() + ", editor = " + connectionStatus.getCurrentEditingUserId());
        }
    }
}
