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
