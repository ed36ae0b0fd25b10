package com.calralia.office.tools.files;

import com.calralia.exception.OXException;
import com.calralia.file.storage.FileStoragePermission;
import com.calralia.file.storage.composition.FileID;
import com.calralia.file.storage.composition.IDBasedFolderAccess;
import com.calralia.file.storage.composition.IDBasedFolderAccessFactory;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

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

    /**
     * The session's access to the storage folders.
     */
    public static IDBasedFolderAccess getFolderAccess(ServiceLookup servicesDEPRECATED, Session session) throws OXException {
        final IDBasedFolderAccessFactory folderFactory = ServiceLookupRegistry.get().getService(IDBasedFolderAccessFactory.class);
        if (null == folderFactory) {
            throw new OXException("No folder storage");
        }
        return folderFactory.createAccess(session);
    }

    /**
     * The folder that holds the file, null when the file id names none.
     */
    public static String getFolderId(IDBasedFolderAccess folderAccess, String fileId) {
        return (null == fileId) ? null : new FileID(fileId).getFolderId();
    }

    /**
     * True when the user has each of the asked rights in the folder; false also for an unknown folder.
     */
    public static boolean providesFolderPermissions(IDBasedFolderAccess folderAccess, String folderId, boolean read, boolean write, boolean create) {
        final int[] permissions = getFolderPermissions(folderAccess, folderId);
        return (null != permissions) && (!read || (permissions[0] >= FileStoragePermission.READ_ALL_OBJECTS))
            && (!write || (permissions[1] >= FileStoragePermission.WRITE_ALL_OBJECTS))
            && (!create || (permissions[2] >= FileStoragePermission.CREATE_OBJECTS_IN_FOLDER));
    }

    /**
     * The user's read, write, folder (create) and delete permission on the folder, or null for an unknown folder.
     */
    public static int[] getFolderPermissions(IDBasedFolderAccess folderAccess, String folderId) {
        if ((null == folderAccess) || (null == folderId)) {
            return null;
        }
        try {
            final FileStoragePermission permission = folderAccess.getOwnPermission(folderId);
            return new int[] { permission.getReadPermission(), permission.getWritePermission(), permission.getFolderPermission(), permission.getDeletePermission() };
        } catch (OXException e) {
            return null;
        }
    }
}
