package com.calralia.office.document;

import com.calralia.office.tools.user.UserData;
import com.calralia.realtime.packet.ID;

/**
 * Builds the text that names a document in log messages.
 */
public class DocContextLogger {

    private DocContextLogger() {
    }

    /**
     * The folder, file id and name of the document; with debug info also the realtime id.
     */
    public static String getContextStringWithDoc(boolean debugInfo, String id, String folderId, String fileId, String fileName) {
        final StringBuilder text = new StringBuilder("[document: ").append(folderId).append('/').append(fileId).append(", ").append(fileName);
        if (debugInfo) {
            text.append(", id: ").append(id);
        }
        return text.append(']').toString();
    }

    /**
     * The same for a client's document; missing parts are "???".
     */
    public static String getContextStringWithDoc(boolean debugInfo, ID id, UserData userData, OXDocument document) {
        final String fileName = ((null == document) || (null == document.getDocumentMetaData())) ? "???" : document.getDocumentMetaData().getFileName();
        return getContextStringWithDoc(debugInfo, (null == id) ? "???" : id.toString(), (null == userData) ? "???" : userData.getFolderId(),
            (null == userData) ? "???" : userData.getFileId(), fileName);
    }
}
