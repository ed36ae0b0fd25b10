package com.calralia.office.document;

import com.calralia.exception.OXException;
import com.calralia.file.storage.DefaultFile;
import com.calralia.file.storage.File;
import com.calralia.file.storage.FileStorageFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.log.Log;
import com.calralia.office.filter.api.DocumentProperties;
import com.calralia.office.filter.api.FilterException;
import com.calralia.office.filter.api.IExporter;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.message.OperationHelper;
import com.calralia.office.tools.common.debug.SaveDebugProperties;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.doc.DocumentMetaData;
import com.calralia.office.tools.doc.StreamInfo;
import com.calralia.office.tools.error.ExceptionToErrorCode;
import com.calralia.office.tools.files.FolderHelper;
import com.calralia.office.tools.files.StorageHelper;
import com.calralia.office.tools.message.MessageChunk;
import com.calralia.office.tools.user.UserData;
import com.calralia.office.tools.json.JSONHelper;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One loaded document: its bytes (unpacked from a rescue document's "oxoffice/" entries, whose pending operations
 * become the rescue operations), metadata and unique id. It is turned into operations by an importer (see
 * {@link ChunkableDocLoader}) and written back with operations applied by an exporter.
 */
public class OXDocument {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(OXDocument.class);

    /**
     * The outcome of a save: its error code, the new version and whether a backup file was written.
     */
    public static class SaveResult {
        public ErrorCode errorCode = ErrorCode.NO_ERROR;
        public String version = null;
        public boolean backupFileWritten = false;
    }

    /**
     * The document with the operations applied, a stream for debugging (none here) and the error code.
     */
    public static class ResolvedStreamInfo {
        public InputStream resolvedStream = null;
        public InputStream debugStream = null;
        public ErrorCode errorCode = ErrorCode.NO_ERROR;
    }

    private final Session session;
    private final ResourceManager resourceManager;
    private final StorageHelper storageHelper;
    private byte[] documentBuffer = null;
    private JSONArray rescueOperations = null;
    private DocumentMetaData documentMetaData = null;
    private File metaData = null;
    private String folderId = null;
    private String fileId = null;
    private int uniqueDocumentId = -1;
    // the unique id the stored document had when it was read
    private int loadedDocumentId = -1;
    private String encryptionInfo = null;
    private SaveDebugProperties debugProperties = null;
    private ErrorCode lastError = ErrorCode.NO_ERROR;

    /**
     * A document from a stream, which is read and closed here.
     */
    public OXDocument(Session session, ServiceLookup servicesDEPRECATED, InputStream documentStream, String fileName, String mimeType, ResourceManager resourceManager, StorageHelper storageHelper) {
        this.session = session;
        this.resourceManager = (null == resourceManager) ? new ResourceManager() : resourceManager;
        this.storageHelper = storageHelper;
        load(documentStream);
        if (null != documentBuffer) {
            documentMetaData = new DocumentMetaData(fileName, mimeType, documentBuffer.length);
        }
    }

    /**
     * The current version of a stored document.
     */
    public OXDocument(Session session, ServiceLookup servicesDEPRECATED, String folderId, String fileId, DocFileHelper fileHelper, boolean newDocLoaded, ResourceManager resourceManager, StorageHelper storageHelper, boolean debugOperations, SaveDebugProperties debugProperties) {
        this(session, folderId, fileId, null, fileHelper, resourceManager, storageHelper, debugProperties);
    }

    /**
     * The current version of the document a realtime client joined, read with its encryption info.
     */
    public OXDocument(Session session, ServiceLookup servicesDEPRECATED, UserData userData, DocFileHelper fileHelper, boolean newDocLoaded, ResourceManager resourceManager, StorageHelper storageHelper, boolean debugOperations, SaveDebugProperties debugProperties) {
        this(session, userData.getFolderId(), userData.getFileId(), userData.getEncryptionInfo(), fileHelper, resourceManager, storageHelper, debugProperties);
    }

    /**
     * The write protection of the document's metadata tells whether the session's user may not write its folder.
     */
    private OXDocument(Session session, String folderId, String fileId, String encryptionInfo, DocFileHelper fileHelper, ResourceManager resourceManager, StorageHelper storageHelper, SaveDebugProperties debugProperties) {
        this.session = session;
        this.debugProperties = debugProperties;
        this.encryptionInfo = encryptionInfo;
        this.resourceManager = (null == resourceManager) ? new ResourceManager() : resourceManager;
        this.storageHelper = storageHelper;
        this.folderId = folderId;
        this.fileId = fileId;
        final StreamInfo streamInfo = DocFileHelper.getDocumentStream(null, session, folderId, fileId, FileStorageFileAccess.CURRENT_VERSION, storageHelper, encryptionInfo);
        lastError = streamInfo.getErrorCode();
        if (lastError.isNoError()) {
            if (null != fileHelper) {
                fileHelper.documentFormat = streamInfo.getDocumentFormat();
            }
            metaData = streamInfo.getMetaData();
            load(streamInfo.getDocumentStream());
            if (null != documentBuffer) {
                documentMetaData = new DocumentMetaData(metaData, null, 0);
                loadedDocumentId = uniqueDocumentId;
                try {
                    documentMetaData.setWriteProtectedState(!FolderHelper.folderHasWriteAccess(FolderHelper.getFolderAccess(null, session), metaData.getFolderId()));
                } catch (OXException e) {
                    documentMetaData.setWriteProtectedState(true);
                }
            }
        }
    }

    private void load(InputStream documentStream) {
        final OXDocumentHelper helper = new OXDocumentHelper(null, session, documentStream, resourceManager);
        documentBuffer = helper.getDocumentBuffer();
        uniqueDocumentId = helper.getUniqueDocumentId();
        final JSONObject pending = helper.getPendingOperations();
        rescueOperations = (null == pending) ? null : pending.optJSONArray("operations");
        if (null == documentBuffer) {
            lastError = ErrorCode.LOADDOCUMENT_FAILED_ERROR;
        }
    }

    public Session getSession() {
        return session;
    }

    public byte[] getDocumentBuffer() {
        return documentBuffer;
    }

    public DocumentMetaData getDocumentMetaData() {
        return documentMetaData;
    }

    /**
     * The stored file's metadata, null for a document read from a stream.
     */
    public File getMetaData() {
        return metaData;
    }

    public String getVersion() {
        return (null == metaData) ? null : metaData.getVersion();
    }

    public boolean isRescueDocument() {
        return null != rescueOperations;
    }

    /**
     * The operations a rescue document still had to apply, or null.
     */
    public JSONArray getRescueOperations() {
        return rescueOperations;
    }

    public ErrorCode getLastError() {
        return lastError;
    }

    public int getUniqueDocumentId() {
        return uniqueDocumentId;
    }

    public void setUniqueDocumentId(int uniqueDocumentId) {
        this.uniqueDocumentId = uniqueDocumentId;
    }

    /**
     * The operations of the whole document from the importer, followed by the rescue operations; null without a
     * document. A unique document id the importer reports is kept.
     */
    public JSONObject getOperations(IImporter importer, JSONObject importerProps, DocumentProperties documentProperties) throws FilterException {
        if ((null == documentBuffer) || (null == importer)) {
            return null;
        }
        final DocumentProperties docProps = (null == documentProperties) ? new DocumentProperties() : documentProperties;
        final JSONObject operations = importer.createOperations(session, new ByteArrayInputStream(documentBuffer), docProps);
        if (null == operations) {
            throw new FilterException("No operations received from filter!", FilterException.ErrorCode.CRITICAL_ERROR);
        }
        final String uniqueId = docProps.optString("UniqueDocumentIdentifier", null);
        if (null != uniqueId) {
            try {
                uniqueDocumentId = Integer.parseInt(uniqueId);
            } catch (NumberFormatException e) {
                // no id then
            }
        }
        if (null != rescueOperations) {
            OperationHelper.appendJSON(operations, new JSONObject().put("operations", rescueOperations));
        }
        return operations;
    }

    /**
     * The document with the rescue operations and then the given operations applied by the exporter. When the
     * exporter fails, the document is answered as loaded, with SAVEDOCUMENT_FAILED_FILTER_OPERATION_ERROR.
     */
    public ResolvedStreamInfo getResolvedDocumentStream(IExporter exporter, ResourceManager resourceManager, JSONArray operations, String version, boolean finalDocument, boolean asTemplate, boolean debug) {
        final ResolvedStreamInfo info = new ResolvedStreamInfo();
        if (null == documentBuffer || null == exporter) {
            info.errorCode = (null == documentBuffer) ? lastError : ErrorCode.SAVEDOCUMENT_FAILED_ERROR;
            return info;
        }
        final JSONArray allOperations = new JSONArray();
        JSONHelper.appendArray(allOperations, rescueOperations);
        JSONHelper.appendArray(allOperations, operations);
        final DocumentProperties docProps = new DocumentProperties();
        docProps.put("UniqueDocumentIdentifier", String.valueOf(uniqueDocumentId));
        try {
            info.resolvedStream = exporter.createDocument(session, new ByteArrayInputStream(documentBuffer), allOperations.toString(), resourceManager, docProps);
        } catch (FilterException e) {
            LOG.warn("Operations could not be applied to the document", e);
            info.resolvedStream = new ByteArrayInputStream(documentBuffer);
            info.errorCode = ErrorCode.SAVEDOCUMENT_FAILED_FILTER_OPERATION_ERROR;
        }
        return info;
    }

    /**
     * True when the stored file (as read) is still the one of the given version and its unique id is not above the
     * given osn.
     *
     * @throws IllegalStateException for a document that was not read from the storage
     */
    public boolean isConsistWithVersionAndOSN(String version, int osn) {
        if (null == metaData) {
            throw new IllegalStateException("The document was not read from the storage");
        }
        final String storedVersion = metaData.getVersion();
        return ((null == version) ? (null == storedVersion) : version.equals(storedVersion)) && (loadedDocumentId <= osn);
    }

    public ResolvedStreamInfo getResolvedDocumentStream(IExporter exporter, ResourceManager resourceManager, List<MessageChunk> chunks, String version, boolean finalDocument, boolean asTemplate, boolean debug) {
        return getResolvedDocumentStream(exporter, resourceManager, toOperations(chunks), version, finalDocument, asTemplate, debug);
    }

    public SaveResult save(IExporter exporter, ResourceManager resourceManager, List<MessageChunk> chunks, boolean revisionless, boolean finalSave, boolean encrypt, boolean canBeDirty) {
        return save(exporter, resourceManager, toOperations(chunks), revisionless, finalSave, encrypt, canBeDirty);
    }

    private static JSONArray toOperations(List<MessageChunk> chunks) {
        final JSONArray operations = new JSONArray();
        if (null != chunks) {
            for (MessageChunk chunk : chunks) {
                OperationHelper.appendOperationsFromMessageChunk(operations, chunk);
            }
        }
        return operations;
    }

    /**
     * Writes the document with the operations applied as the stored file's next version.
     */
    public SaveResult save(IExporter exporter, ResourceManager resourceManager, JSONArray operations, boolean revisionless, boolean finalSave, boolean encrypt, boolean canBeDirty) {
        final SaveResult result = new SaveResult();
        if (null == metaData) {
            result.errorCode = lastError.isNoError() ? ErrorCode.SAVEDOCUMENT_FAILED_ERROR : lastError;
            return result;
        }
        final ResolvedStreamInfo resolved = getResolvedDocumentStream(exporter, resourceManager, operations, null, finalSave, false, false);
        if (resolved.errorCode.isError()) {
            result.errorCode = resolved.errorCode;
            return result;
        }
        // debugging: a slow save (debugSlowSave) for a user who asked for it (debugSlowSaveUser) waits debugSlowSaveTime ms
        if ((null != debugProperties) && Boolean.TRUE.equals(debugProperties.getProperty("debugSlowSave")) && Boolean.TRUE.equals(debugProperties.getProperty("debugSlowSaveUser"))) {
            try {
                Thread.sleep(((Number) debugProperties.getProperty("debugSlowSaveTime")).longValue());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try (InputStream data = resolved.resolvedStream) {
            final IDBasedFileAccess fileAccess = DocFileHelper.getFileAccess(session, encryptionInfo);
            final File newVersion = new DefaultFile(metaData);
            fileAccess.saveDocument(newVersion, data);
            metaData = newVersion;
            result.version = newVersion.getVersion();
        } catch (OXException e) {
            result.errorCode = ExceptionToErrorCode.map(e, ErrorCode.SAVEDOCUMENT_FAILED_ERROR, true);
        } catch (Exception e) {
            LOG.error("Document " + fileId + " in folder " + folderId + " could not be saved", e);
            result.errorCode = ErrorCode.SAVEDOCUMENT_FAILED_ERROR;
        }
        return result;
    }
}
