package com.calralia.office.document;

import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.exception.OXException;
import com.calralia.file.storage.DefaultFile;
import com.calralia.file.storage.File;
import com.calralia.file.storage.FileStorageFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.file.storage.composition.IDBasedFolderAccessFactory;
import com.calralia.file.storage.composition.crypto.CryptoFileAccessFactory;
import com.calralia.log.Log;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.doc.DocumentFormat;
import com.calralia.office.tools.doc.ExtensionHelper;
import com.calralia.office.tools.doc.StreamInfo;
import com.calralia.office.tools.error.ExceptionToErrorCode;
import com.calralia.office.tools.files.FileHelper;
import com.calralia.office.tools.files.StorageHelper;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

import java.io.InputStream;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Reads stored documents and answers what the document layer needs to know about files: format, mime type, the user's
 * documents folder and language code.
 */
public class DocFileHelper {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(DocFileHelper.class);

    private static final String[][] MIME_TYPES = {
        { "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
        { "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
        { "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
        { "emf", "image/x-emf" }, { "wmf", "image/x-wmf" }, { "svg", "image/svg+xml" }, { "json", "application/json" } };

    /**
     * The outcome of writing a document stream.
     */
    public static class WriteInfo {
        public ErrorCode errorCode = ErrorCode.NO_ERROR;
        public File metaData = null;
    }

    /**
     * The outcome of a rename: error code, result for the client, the renamed file's metadata and its (new) id.
     */
    public static class RenameResult {
        public ErrorCode errorCode = ErrorCode.NO_ERROR;
        public JSONObject jsonResult = new JSONObject();
        public File metaData = null;
        public String newFileId = null;
    }

    // the format of the document read last through this helper
    DocumentFormat documentFormat = DocumentFormat.NONE;

    public DocFileHelper(ServiceLookup servicesDEPRECATED) {
    }

    /**
     * The format of the document read last through this helper.
     */
    public DocumentFormat getDocumentFormat() {
        return documentFormat;
    }

    /**
     * A user language like "en_US" as the language code the filters take ("en-US").
     */
    public static String mapUserLanguageToLangCode(String userLanguage) {
        return (null == userLanguage) ? null : userLanguage.replace('_', '-');
    }

    /**
     * The id of the user's documents folder, null when it is unknown.
     */
    public static String getUserDocumentsFolderId(Session session, ServiceLookup servicesDEPRECATED) {
        final IDBasedFolderAccessFactory folderFactory = ServiceLookupRegistry.get().getService(IDBasedFolderAccessFactory.class);
        try {
            return (null == folderFactory) ? null : folderFactory.createAccess(session).getPersonalFolderId();
        } catch (OXException e) {
            LOG.warn("No documents folder for the session's user: " + e.getMessage());
            return null;
        }
    }

    /**
     * The mime type that the file name's extension stands for, "application/octet-stream" when it is unknown.
     */
    public static String getMimeType(String fileName) {
        final String extension = FileHelper.getExtension(fileName, true);
        for (String[] mimeType : MIME_TYPES) {
            if (mimeType[0].equals(extension)) {
                return mimeType[1];
            }
        }
        final String guessed = (null == fileName) ? null : URLConnection.guessContentTypeFromName(fileName);
        return (null == guessed) ? "application/octet-stream" : guessed;
    }

    public static DocumentFormat getDocumentFormat(String fileName) {
        return ExtensionHelper.getDocumentFormatFromExtension(FileHelper.getExtension(fileName, true));
    }

    /**
     * The document named by the request's "id", "folder_id" and "version".
     */
    public static StreamInfo getDocumentStream(ServiceLookup servicesDEPRECATED, Session session, AJAXRequestData request, StorageHelper storageHelper, String encryptionInfo) {
        return getDocumentStream(null, session, request.getParameter("folder_id"), request.getParameter("id"), request.getParameter("version"), storageHelper, encryptionInfo);
    }

    /**
     * Opens a stored document; with encryption info it is read through the crypto access. A failure is told by the
     * error code of the answer, whose stream is then null.
     */
    public static StreamInfo getDocumentStream(ServiceLookup servicesDEPRECATED, Session session, String folderId, String fileId, String version, StorageHelper storageHelper, String encryptionInfo) {
        try {
            final IDBasedFileAccess fileAccess = getFileAccess(session, encryptionInfo);
            final File metaData = fileAccess.getFileMetadata(fileId, version);
            return new StreamInfo(metaData, fileAccess.getDocument(fileId, version), getDocumentFormat(metaData.getFileName()), ErrorCode.NO_ERROR);
        } catch (OXException e) {
            LOG.warn("Document " + fileId + " in folder " + folderId + " could not be read: " + e.getMessage());
            return new StreamInfo(null, null, DocumentFormat.NONE, ExceptionToErrorCode.map(e, ErrorCode.LOADDOCUMENT_FAILED_ERROR, false));
        }
    }

    public File getMetaDataFromFile(Session session, String fileId, String version) throws OXException {
        return getFileAccess(session, null).getFileMetadata(fileId, version);
    }

    public String getFilenameFromFile(Session session, String fileId) throws OXException {
        return getMetaDataFromFile(session, fileId, FileStorageFileAccess.CURRENT_VERSION).getFileName();
    }

    /**
     * Renames the file; a new name without extension keeps the file's extension. On a storage without persistent ids
     * the file gets a new id.
     */
    public RenameResult renameDocument(Session session, String newFileName, String folderId, String fileId) {
        final RenameResult result = new RenameResult();
        try {
            final IDBasedFileAccess fileAccess = getFileAccess(session, null);
            final File metaData = new DefaultFile(fileAccess.getFileMetadata(fileId, FileStorageFileAccess.CURRENT_VERSION));
            final String extension = FileHelper.getExtension(metaData.getFileName());
            final boolean keepExtension = FileHelper.getExtension(newFileName).isEmpty() && !extension.isEmpty();
            metaData.setFileName(keepExtension ? newFileName + "." + extension : newFileName);
            fileAccess.saveFileMetadata(metaData, Long.MAX_VALUE);
            result.metaData = metaData;
            result.newFileId = metaData.getId();
        } catch (OXException e) {
            LOG.warn("Document " + fileId + " in folder " + folderId + " could not be renamed: " + e.getMessage());
            result.errorCode = ExceptionToErrorCode.map(e, ErrorCode.RENAMEDOCUMENT_FAILED_ERROR, true);
        }
        return result;
    }

    /**
     * Writes the stream as the next version of the stored file, with the version comment as its description. The host
     * storage keeps each write as a version, so the version, encryption and lock flags leave nothing to choose.
     */
    public static WriteInfo writeDocumentStream(Session session, InputStream data, String fileId, String folderId, File metaData, StorageHelper storageHelper, String versionComment, boolean createVersion, boolean encrypt, boolean ignoreLock) {
        final WriteInfo info = new WriteInfo();
        try {
            final File newVersion = new DefaultFile(metaData);
            newVersion.setId(fileId);
            newVersion.setFolderId(folderId);
            newVersion.setDescription(versionComment);
            getFileAccess(session, null).saveDocument(newVersion, data);
            info.metaData = newVersion;
        } catch (OXException e) {
            LOG.warn("Document " + fileId + " in folder " + folderId + " could not be written: " + e.getMessage());
            info.errorCode = ExceptionToErrorCode.map(e, ErrorCode.SAVEDOCUMENT_FAILED_ERROR, false);
        }
        return info;
    }

    /**
     * Makes the content of the given version the current one again (as its newest version).
     */
    public static void setVersionOfFile(Session session, String folderId, String fileId, String version) throws OXException {
        final IDBasedFileAccess fileAccess = getFileAccess(session, null);
        final File metaData = new DefaultFile(fileAccess.getFileMetadata(fileId, version));
        metaData.setFolderId(folderId);
        try (InputStream data = fileAccess.getDocument(fileId, version)) {
            fileAccess.saveDocument(metaData, data);
        } catch (java.io.IOException e) {
            throw new OXException("Version " + version + " of " + fileId + " could not be read", e);
        }
    }

    /**
     * The session's file access; with encryption info (the user's authentication) the crypto access that decrypts.
     */
    static IDBasedFileAccess getFileAccess(Session session, String encryptionInfo) throws OXException {
        final IDBasedFileAccessFactory fileFactory = ServiceLookupRegistry.get().getService(IDBasedFileAccessFactory.class);
        if (null == fileFactory) {
            throw new OXException("No file storage");
        }
        final IDBasedFileAccess fileAccess = fileFactory.createAccess(session);
        if ((null == encryptionInfo) || encryptionInfo.isEmpty()) {
            return fileAccess;
        }
        final CryptoFileAccessFactory cryptoFactory = ServiceLookupRegistry.get().getService(CryptoFileAccessFactory.class);
        if (null == cryptoFactory) {
            throw new OXException("No crypto file access");
        }
        return cryptoFactory.createAccess(fileAccess, "Decrypt", session, encryptionInfo);
    }
}
