package com.calralia.office.document;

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
}
