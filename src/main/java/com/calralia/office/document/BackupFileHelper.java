package com.calralia.office.document;

import com.calralia.exception.OXException;
import com.calralia.office.tools.doc.DocumentMetaData;
import com.calralia.office.tools.files.FolderHelper;
import com.calralia.office.tools.files.StorageHelper;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

/**
 * Whether a save can keep the former content of a document: as an older version where the storage keeps versions,
 * else as a backup file beside it, which needs the rights to create and write files in the document's folder.
 */
public class BackupFileHelper {

    private BackupFileHelper() {
    }

    public static boolean canCreateOrWriteBackupFile(ServiceLookup servicesDEPRECATED, Session session, StorageHelper storageHelper, String folderId, DocumentMetaData metaData, boolean encrypted) {
        if ((null != storageHelper) && storageHelper.supportsFileVersions()) {
            return true;
        }
        try {
            final String folder = ((null != metaData) && (null != metaData.getFolderId())) ? metaData.getFolderId() : folderId;
            return FolderHelper.providesFolderPermissions(FolderHelper.getFolderAccess(null, session), folder, false, true, true);
        } catch (OXException e) {
            return false;
        }
    }
}
