package com.calralia.office.tools.doc;

import com.calralia.file.storage.File;

/**
 * The stream of a stored document together with its file metadata and lock state.
 */
public class StreamInfo {

    private final File metaData;

    private final String lockedByUser;

    private final int lockedByUserId;

    public StreamInfo(File metaData, String lockedByUser, int lockedByUserId) {
        this.metaData = metaData;
        this.lockedByUser = lockedByUser;
        this.lockedByUserId = lockedByUserId;
    }

    public File getMetaData() {
        return metaData;
    }

    public String getLockedByUser() {
        return lockedByUser;
    }

    public int getLockedByUserId() {
        return lockedByUserId;
    }
}
