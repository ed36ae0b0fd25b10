package com.calralia.office.tools.files;

import com.calralia.exception.OXException;
import com.calralia.file.storage.FileStoragePermission;
import com.calralia.file.storage.composition.IDBasedFolderAccess;

/**
 * The session user's rights on a folder.
 */
public class FolderHelper {

    private FolderHelper() {
    }

    /**
     * True when the user may change all files of the folder; false also for an unknown folder.
     */
    public static boolean folderHasWriteAccess(IDBasedFolderAccess folderAccess, String folderId) {
        try {
            return folderAccess.getOwnPermission(folderId).getWritePermission() >= FileStoragePermission.WRITE_ALL_OBJECTS;
        } catch (OXException e) {
            return false;
        }
    }

    /**
     * True when the user may create files in the folder; false also for an unknown folder.
     */
    public static boolean folderHasCreateAccess(IDBasedFolderAccess folderAccess, String folderId) {
        try {
            return folderAccess.getOwnPermission(folderId).getFolderPermission() >= FileStoragePermission.CREATE_OBJECTS_IN_FOLDER;
        } catch (OXException e) {
            return false;
        }
    }
}
