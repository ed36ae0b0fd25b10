// Stand-in for the middleware host's FileStorageFileAccess: names the current version of a file.
package com.calralia.file.storage;

public interface FileStorageFileAccess {

    /**
     * Asks for the current version; the storage treats a missing, empty or "0" version the same way.
     */
    String CURRENT_VERSION = null;

    /**
     * The id of a file that is not stored yet: saving it creates the file.
     */
    String NEW = null;
}
