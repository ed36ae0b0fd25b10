package com.calralia.office.backup.restore;

import com.calralia.office.backup.restore.impl.RestoreDocument;
import com.calralia.office.tools.annotation.ConcreteService;
import com.calralia.tools.session.ServerSession;

import org.json.JSONArray;

/**
 * Names RestoreDocument as the class that implements this interface.
 */
@ConcreteService(clazz=RestoreDocument.class)
public interface IRestoreDocument {

    /**
     * Builds a new document in destFolderId from the backup file (folder, id, version) plus the
     * given operations; the result carries an error code and the new file's name, id and folder.
     */
    RestoreData saveAsWithBackupDocumentAndOperations(ServerSession session, String destFolderId, String backupFolderId, String backupFileId, String backupVersion, JSONArray operations) throws Exception;
    /**
     *
     * @param documentVersion - current document version
     * @param backupVersion - version of the opened backup document
     * @param backupOperations - operation sequence of the backup document
     * @param operations - operation sequence of the current document
     * @return the restored operations
     * @throws RestoreException
     */
    JSONArray getRestoredOperations(int documentVersion, int backupVersion, JSONArray backupOperations, JSONArray operations) throws RestoreException;

}
