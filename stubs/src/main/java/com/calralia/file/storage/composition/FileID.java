// Stand-in for the middleware host's FileID: a file id "<folder>/<name>" of the default storage.
package com.calralia.file.storage.composition;

public class FileID {

    private final String folderId;

    public FileID(String uniqueId) {
        int slash = uniqueId.lastIndexOf('/');
        folderId = (slash < 0) ? null : uniqueId.substring(0, slash);
    }

    /**
     * The folder that holds the file, null when the id names none.
     */
    public String getFolderId() {
        return folderId;
    }
}
