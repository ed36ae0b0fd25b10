// Stand-in for the middleware host's IDBasedFileAccess: a session's access to the file storages.
package com.calralia.file.storage.composition;

import java.io.InputStream;

import com.calralia.exception.OXException;
import com.calralia.file.storage.File;
import com.calralia.file.storage.FileStorageCapability;

public interface IDBasedFileAccess {

    boolean supports(String serviceId, String accountId, FileStorageCapability... capabilities) throws OXException;

    /**
     * The metadata of a file's version; throws when the file is unknown or the user may not read it.
     */
    File getFileMetadata(String id, String version) throws OXException;

    InputStream getDocument(String id, String version) throws OXException;

    /**
     * Stores the data as the file's next version, or as a new file when the metadata has no id; fills id, version,
     * size and MD5 sum into the metadata.
     */
    void saveDocument(File document, InputStream data) throws OXException;
}
