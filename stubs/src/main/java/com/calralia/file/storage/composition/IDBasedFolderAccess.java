// Stand-in for the middleware host's IDBasedFolderAccess: a session's access to the storage folders.
package com.calralia.file.storage.composition;

import com.calralia.exception.OXException;
import com.calralia.file.storage.FileStoragePermission;

public interface IDBasedFolderAccess {

    /**
     * The session user's own permission on the folder; throws when the folder is unknown.
     */
    FileStoragePermission getOwnPermission(String folderId) throws OXException;

    /**
     * The id of the session user's personal documents folder.
     */
    String getPersonalFolderId() throws OXException;
}
