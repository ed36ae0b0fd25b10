// Stand-in for the middleware host's IDBasedFileAccess: a session's access to the file storages. Writes are immediate;
// the transaction members mark its bounds only.
package com.calralia.file.storage.composition;

import java.io.InputStream;
import java.util.List;

import com.calralia.exception.OXException;
import com.calralia.file.storage.File;
import com.calralia.file.storage.FileStorageCapability;
import com.calralia.tx.TransactionAware;

public interface IDBasedFileAccess extends TransactionAware {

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

    /**
     * As {@link #saveDocument(File, InputStream)}; the storage keeps no sequence numbers and writes every field.
     */
    default void saveDocument(File document, InputStream data, long sequenceNumber, List<File.Field> modifiedFields) throws OXException {
        saveDocument(document, data);
    }

    /**
     * Stores the metadata of a file: a new file name renames it (with its versions), which gives it a new id.
     */
    void saveFileMetadata(File document, long sequenceNumber) throws OXException;

    /**
     * Deletes the files with their versions.
     *
     * @return the ids of the files that could not be deleted
     */
    List<String> removeDocument(List<String> ids, long sequenceNumber) throws OXException;
}
