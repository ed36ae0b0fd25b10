package com.calralia.office.tools.files;

import com.calralia.exception.OXException;
import com.calralia.file.storage.File;
import com.calralia.file.storage.FileStoragePermission;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.file.storage.composition.IDBasedFolderAccessFactory;
import com.calralia.log.Log;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.error.ExceptionToErrorCode;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

import java.io.InputStream;

/**
 * File names, rights and writing new files.
 */
public class FileHelper {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(FileHelper.class);

    private FileHelper() {
    }

    /**
     * Writes the stream as a new file with the metadata, which gets the new file's id and version.
     */
    public static ErrorCode createFileAndWriteStream(ServiceLookup servicesDEPRECATED, Session session, IDBasedFileAccess fileAccess, File file, InputStream stream) {
        if ((null == fileAccess) || (null == file) || (null == stream)) {
            return ErrorCode.GENERAL_ARGUMENTS_ERROR;
        }
        try {
            fileAccess.saveDocument(file, stream);
            return ErrorCode.NO_ERROR;
        } catch (OXException e) {
            LOG.warn("File " + file.getFileName() + " could not be written into folder " + file.getFolderId() + ": " + e.getMessage());
            return ExceptionToErrorCode.map(e, ErrorCode.GENERAL_PERMISSION_CREATE_MISSING_ERROR, true);
        }
    }

    /**
     * True when the user may write the file: the session is the user's and the user may write the file's folder.
     */
    public static boolean canWriteToFile(ServiceLookup servicesDEPRECATED, Session session, int userId, String fileId) {
        try {
            return (null != session) && (session.getUserId() == userId)
                && FolderHelper.folderHasWriteAccess(FolderHelper.getFolderAccess(null, session), FolderHelper.getFolderId(null, fileId));
        } catch (OXException e) {
            return false;
        }
    }

    /**
     * Deletes the file with its versions; the storage keeps no trash, so a soft delete is a hard one too.
     *
     * @return true when the file was deleted
     */
    public static boolean deleteFile(IDBasedFileAccess fileAccess, String fileId, boolean hardDelete) {
        try {
            return (null != fileAccess) && fileAccess.removeDocument(java.util.Collections.singletonList(fileId), Long.MAX_VALUE).isEmpty();
        } catch (OXException e) {
            LOG.warn("File " + fileId + " could not be deleted: " + e.getMessage());
            return false;
        }
    }

    /**
     * The file name with the given extension instead of its own; an encrypted file's name loses its ".pgp" first.
     */
    public static String getFileNameWithReplacedExtension(String fileName, String extension, boolean encrypted) {
        String name = (encrypted && fileName.toLowerCase().endsWith(".pgp")) ? fileName.substring(0, fileName.length() - 4) : fileName;
        final int dot = name.lastIndexOf('.');
        name = (dot > name.lastIndexOf('/')) ? name.substring(0, dot) : name;
        return name + "." + extension;
    }

    /**
     * The extension of the file name without the dot ("" when it has none), as written.
     */
    public static String getExtension(String fileName) {
        return getExtension(fileName, false);
    }

    /**
     * The session's file access, null when there is no file storage.
     */
    public static IDBasedFileAccess getFileAccess(ServiceLookup servicesDEPRECATED, Session session) {
        final IDBasedFileAccessFactory fileFactory = ServiceLookupRegistry.get().getService(IDBasedFileAccessFactory.class);
        return (null == fileFactory) ? null : fileFactory.createAccess(session);
    }

    /**
     * The extension of the file name without the dot ("" when it has none), in lower case when asked.
     */
    public static String getExtension(String fileName, boolean lowerCase) {
        final String name = getBaseName(fileName);
        final int dot = (null == name) ? -1 : name.lastIndexOf('.');
        final String extension = (dot < 0) ? "" : name.substring(dot + 1);
        return lowerCase ? extension.toLowerCase() : extension;
    }

    /**
     * The name without the path before it.
     */
    public static String getBaseName(String fileName) {
        return (null == fileName) ? null : fileName.substring(fileName.lastIndexOf('/') + 1);
    }

    /**
     * True when the user may read the files of the folder; false also for an unknown folder.
     */
    public static boolean canReadFile(Session session, String folderId, String fileId, int userId) {
        final IDBasedFolderAccessFactory folderFactory = ServiceLookupRegistry.get().getService(IDBasedFolderAccessFactory.class);
        try {
            return (null != folderFactory) && (session.getUserId() == userId)
                && folderFactory.createAccess(session).getOwnPermission(folderId).getReadPermission() >= FileStoragePermission.READ_ALL_OBJECTS;
        } catch (OXException e) {
            return false;
        }
    }
}
