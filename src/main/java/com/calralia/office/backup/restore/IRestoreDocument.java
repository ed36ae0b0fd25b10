/*
 * Declares the restore contract: save a backed-up document with replayed operations as a new file,
 * and merge stored with client operations by sequence number.
 */
package com.calralia.office.backup.restore;

import com.calralia.session.Session;

import org.json.JSONArray;

public interface IRestoreDocument {

    RestoreData saveAsWithBackupDocumentAndOperations(Session session, String id, String restoreID, String targetFolderId, String initialFileName, JSONArray operations);

    JSONArray getRestoredOperations(int baseOSN, int currOSN, JSONArray storedOperations, JSONArray clientOperations) throws RestoreException;

}
