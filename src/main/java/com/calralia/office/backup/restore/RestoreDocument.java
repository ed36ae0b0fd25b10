/*
 * Restores a document from backup by merging stored and client-side operations and saving the
 * result as a new file. saveAsWithBackupDocumentAndOperations first flattens the client
 * operations. It then takes the base document, its operations and its sequence numbers from the
 * backup controller's restore data or, when none usable exists, by loading the document by id from
 * storage. getRestoredOperations merges both operation lists at the client's first sequence
 * number, saveRestoredDocumentOperations checks folder permissions and applies the merged
 * operations through an exporter, and writeRestoreDocumentFile creates the file. Each call logs
 * the request and its outcome and reports one success or error statistics event.
 */
package com.calralia.office.backup.restore;

import com.calralia.exception.OXException;
import com.calralia.file.storage.DefaultFile;
import com.calralia.file.storage.File;
import com.calralia.file.storage.FileStorageFileAccess;
import com.calralia.file.storage.FileStoragePermission;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFolderAccess;
import com.calralia.log.Log;
import com.calralia.office.backup.manager.DocumentBackupController;
import com.calralia.office.backup.manager.DocumentRestoreData;
import com.calralia.office.document.DocFileHelper;
import com.calralia.office.document.ImExportHelper;
import com.calralia.office.document.OXDocument;
import com.calralia.office.filter.api.FilterException;
import com.calralia.office.filter.api.IExporter;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.filter.core.FilterExceptionToErrorCode;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.message.OperationHelper;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.error.ExceptionToErrorCode;
import com.calralia.office.tools.files.FileHelper;
import com.calralia.office.tools.files.FolderHelper;
import com.calralia.office.tools.files.StorageHelper;
import com.calralia.office.tools.json.JSONHelper;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogWithLevel;
import com.calralia.office.tools.monitoring.RestoreDocEvent;
import com.calralia.office.tools.monitoring.RestoreDocEventType;
import com.calralia.office.tools.monitoring.Statistics;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreDocument implements IRestoreDocument {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(RestoreDocument.class);

    /**
     * Selects the text and level used by logRestoreMessage; only RESTORE_FAILED adds the error
     * code and logs at warning level.
     */
    private static enum RestoreMessage {
        RESTORE_REQUESTED,
        RESTORE_SUCCESS,
        RESTORE_FAILED
    }

    public RestoreDocument(ServiceLookup servicesDEPRECATED) {
    }

    /**
     * Returns a RestoreData whose error code is always this method's final errorCode; file name,
     * id and folder are filled only when saveRestoredDocumentOperations ran. A failure at an early
     * stage sets errorCode, and the isNoError check below then skips all later stages, so only the
     * first failure is reported.
     */
    @Override
    final public RestoreData saveAsWithBackupDocumentAndOperations(Session session, String id, String restoreID, String targetFolderId, String initialFileName, JSONArray operations) {

        // A null controller leads to BACKUPDOCUMENT_SERVICE_NOT_AVAILABLE unless an earlier error
        // is already set.
        DocumentBackupController backupController = ServiceLookupRegistry.get().getService(DocumentBackupController.class);

        ErrorCode errorCode = ErrorCode.NO_ERROR;

        // Returned as is, carrying only the error code, when no save is attempted.
        RestoreData restoreData = new RestoreData(errorCode, null, null, null);

        logRestoreMessage(RestoreMessage.RESTORE_REQUESTED, restoreID, targetFolderId, errorCode);

        JSONArray actions = null;

        // The shape is decided by the first entry alone: either wrappers holding an operations
        // array, whose arrays are concatenated in order, or plain operations used directly. For
        // example [{operations:[a,b]},{operations:[c]}] becomes [a,b,c]. A later wrapper without
        // an operations array throws JSONException, and the actions are marked malformed.
        if ((null != operations) && (operations.length() > 0)) {
            try {
                JSONArray realOpsArray = null;
                JSONObject firstEntry = operations.getJSONObject(0);
                if (firstEntry.optJSONArray("operations") != null) {
                    actions = new JSONArray();
                    for (int i = 0; i < operations.length(); i++) {
                        final JSONObject  opsObject = operations.getJSONObject(i);
                        realOpsArray = opsObject.getJSONArray("operations");
                        JSONHelper.appendArray(actions, realOpsArray);
                    }
                } else {
                    actions = operations;
                }
            } catch (JSONException e) {
                errorCode = ErrorCode.BACKUPDOCUMENT_CLIENTACTIONS_MALFORMED;
            }
        } else
           actions = new JSONArray();

        IDBasedFolderAccess folderAccess;
        try {
            // The fallback branch needs this to resolve the folder of document id; a failure here
            // stops the restore with GENERAL_UNKNOWN_ERROR.
            folderAccess = FolderHelper.getFolderAccess(null, session);
        } catch (OXException e1) {
            LOG.warn("RT connection: Filter exception caught trying to restore document. FolderHelper.getFolderAccess did not work correctly", e1);
            errorCode = ErrorCode.GENERAL_UNKNOWN_ERROR;
            folderAccess = null;
        }
        if (errorCode.isNoError() && null != backupController) {
            OXDocument oxDocument = null;

            final DocRestoreID docRestoreID = DocRestoreID.create(restoreID);

            // Backup data is looked up by restore id and is used only when present and error-free;
            // otherwise the document is reloaded from storage by id.
            final DocumentRestoreData docRestoreData = backupController.getDocumentRestoreData(docRestoreID);

            if ((null != docRestoreData) && (docRestoreData.getErrorCode().isNoError())) {

                final int baseOSN = docRestoreData.getBaseOSN();
                final JSONArray docAppliedOps = docRestoreData.getOperations();
                final int currOSN = docRestoreData.getOSN();
                final String origFileName = docRestoreData.getFileName();
                // A null or empty requested name falls back to the backed-up file name.
                final String toRestoreFileName = StringUtils.isEmpty(initialFileName) ? docRestoreData.getFileName() : initialFileName;
                final String mimeType = docRestoreData.getMimeType();

                final ResourceManager resManager = docRestoreData.getResourceManager();
                try {
                    // Resources stay locked while operations are merged and the file is written,
                    // and the finally block releases them even when an exception is thrown.
                    if (null != resManager) {
                        resManager.lockResources(true);
                    }
                    // A backup without operations is treated as an empty list, because
                    // getRestoredOperations rejects null through Validate.
                    final JSONArray storedDocAppliedOps = (null == docAppliedOps) ? new JSONArray() : docAppliedOps;
                    final JSONArray operationsToBeStored = getRestoredOperations(baseOSN, currOSN, storedDocAppliedOps, actions);
                    final InputStream baseDocStream = docRestoreData.getInputStream();
                    restoreData = saveRestoredDocumentOperations(session, baseDocStream, resManager, origFileName, targetFolderId, toRestoreFileName, mimeType, operationsToBeStored);
                    errorCode = restoreData.getErrorCode();
                }
                catch (RestoreException e) {
                    LOG.warn("RT connection: Restore exception caught trying to restore document with Hazelcast data", e);
                    errorCode = ErrorCode.BACKUPDOCUMENT_SYNC_NOT_POSSIBLE;
                }
                catch (FilterException e) {
                    LOG.warn("RT connection: Filter exception caught trying to restore document with Hazelcast data", e);
                    errorCode = FilterExceptionToErrorCode.map(e, ErrorCode.SAVEDOCUMENT_FAILED_ERROR);
                }
                catch (Exception e) {
                    LOG.warn("RT connection: Exception caught trying to restore document with Hazelcast data", e);
                    errorCode = ErrorCode.GENERAL_UNKNOWN_ERROR;
                }
                finally {
                    if (null != resManager) {
                        resManager.lockResources(false);
                    }
                }
            } else {
                // Fallback: the base document and its operations are rebuilt from the stored
                // document; this resource manager serves loading, and saving uses a new one below.
                final ResourceManager resourceManager = new ResourceManager();
                final DocFileHelper docFileHelper = new DocFileHelper(null);
                final String folderId = FolderHelper.getFolderId(folderAccess, id);
                final StorageHelper st = new StorageHelper(null, session, folderId);
                oxDocument = new OXDocument(session, null, folderId, id, docFileHelper, false, resourceManager, st, false, null);
                // A load failure is reported with the document's own last error.
                if (oxDocument.getLastError().isNoError()) {
                    try {
                        final JSONObject importerProps = new JSONObject();
                        final IImporter importer = ImExportHelper.getImporter(null, docFileHelper);
                        // Imports the document as operations; a null result means no operations
                        // could be produced, and the restore is reported as not possible.
                        final JSONObject operationsObject = oxDocument.getOperations(importer, importerProps, null);

                        if (null != operationsObject) {
                            final JSONArray docOperations = operationsObject.getJSONArray("operations");
                            // The unique document id serves as base sequence number when set (-1
                            // means unset); otherwise the operation count is used, e.g. 42
                            // imported operations give base 42.
                            final int baseOSN = (oxDocument.getUniqueDocumentId() != -1)
                                ? oxDocument.getUniqueDocumentId()
                                : operationsObject.getJSONArray("operations").length();
                            // The follow-up sequence number of the imported operations becomes the
                            // current one against which the client's first osn is checked.
                            final int currOSN = OperationHelper.getFollowUpOSN(operationsObject);
                            final JSONArray operationsToBeStored = getRestoredOperations(baseOSN, currOSN, docOperations, actions);
                            final String mimeType = oxDocument.getMetaData().getFileMIMEType();
                            final ResourceManager resManager = new ResourceManager();
                            // The saved document is rebuilt from the loaded bytes held in memory.
                            final InputStream docStream = new ByteArrayInputStream(oxDocument.getDocumentBuffer());
                            final String origFileName = oxDocument.getMetaData().getFileName();
                            final String toRestoreFileName = StringUtils.isEmpty(initialFileName) ? origFileName : initialFileName;
                            restoreData = saveRestoredDocumentOperations(session, docStream, resManager, origFileName, targetFolderId, toRestoreFileName, mimeType, operationsToBeStored);
                            errorCode = restoreData.getErrorCode();
                        } else {
                            errorCode = ErrorCode.BACKUPDOCUMENT_SYNC_NOT_POSSIBLE;
                        }
                    }
                    catch (FilterException e) {
                        LOG.warn("RT connection: Filter exception caught trying to restore document", e);
                        errorCode = ErrorCode.BACKUPDOCUMENT_SYNC_NOT_POSSIBLE;
                    }
                    catch (JSONException e) {
                        LOG.warn("RT connection: JSON exception caught trying to restore document", e);
                        errorCode = ErrorCode.BACKUPDOCUMENT_SYNC_NOT_POSSIBLE;
                    }
                    catch (RestoreException e) {
                        LOG.warn("RT connection: Restore exception caught trying to restore document", e);
                        errorCode = ErrorCode.BACKUPDOCUMENT_SYNC_NOT_POSSIBLE;
                    }
                } else {
                    errorCode = oxDocument.getLastError();
                }
            }
        } else {
            // Reached with an earlier error or a null controller; an earlier error is kept, so
            // SERVICE_NOT_AVAILABLE marks only the missing controller.
            if (errorCode.isNoError())
                errorCode = ErrorCode.BACKUPDOCUMENT_SERVICE_NOT_AVAILABLE;
        }
        // Each call yields exactly one result log line and one statistics event, chosen by the
        // final error code.
        if (errorCode.isError()) {
            logRestoreMessage(RestoreMessage.RESTORE_FAILED, restoreID, targetFolderId, errorCode);
            final RestoreDocEvent event = new RestoreDocEvent(RestoreDocEventType.RESTORED_ERROR);
            Statistics.handleRestoreDocEvent(event);
        } else {
            logRestoreMessage(RestoreMessage.RESTORE_SUCCESS, restoreID, targetFolderId, errorCode);
            final RestoreDocEvent event = new RestoreDocEvent(RestoreDocEventType.RESTORED_SUCCESS);
            Statistics.handleRestoreDocEvent(event);
        }
        // Writes this method's error code into the result, which also covers failures that
        // happened before any file was written.
        restoreData.setErrorCode(errorCode);
        return restoreData;
    }

    /**
     * Turns the base document plus merged operations into a new file. A null base stream returns
     * the initial no-error result with no name, id or folder; every other result carries the
     * folder actually used, which may differ from the requested one.
     */
    private RestoreData saveRestoredDocumentOperations(Session session, InputStream baseDocStream, ResourceManager resManager, String origFileName, String targetFolderId, String toRestoreFileName, String mimeType, JSONArray operationsToBeStored) {
        RestoreData result = new RestoreData(ErrorCode.NO_ERROR, null, null, null);

        String restoredFileName = null;
        String restoredFileId = null;
        ErrorCode errorCode = ErrorCode.NO_ERROR;

        if (null != baseDocStream) {
            try {
                IDBasedFolderAccess folderAccess = FolderHelper.getFolderAccess(null, session);

                // When the requested folder fails this permission test, the user's documents
                // folder becomes the target instead.
                if (!FolderHelper.providesFolderPermissions(folderAccess, targetFolderId, false, true, true)) {
                    targetFolderId = DocFileHelper.getUserDocumentsFolderId(session, null);
                }

                // Index 2 is compared with the create-objects level and index 1 with the
                // no-permissions level. Creating is checked first, so a folder lacking both
                // reports the create error, and a null array is also reported as missing create
                // permission.
                final int folderPermissions[] =
                    FolderHelper.getFolderPermissions(FolderHelper.getFolderAccess(null, session), targetFolderId);
                if (null != folderPermissions)  {
                    final boolean canCreate = folderPermissions[2] >= FileStoragePermission.CREATE_OBJECTS_IN_FOLDER;
                    final boolean canWrite = folderPermissions[1] > FileStoragePermission.NO_PERMISSIONS;

                    if (!canCreate) {
                        result = new RestoreData(ErrorCode.GENERAL_PERMISSION_CREATE_MISSING_ERROR, restoredFileName, restoredFileId, targetFolderId);
                        return result;
                    } else {
                        if (!canWrite) {
                            result = new RestoreData(ErrorCode.GENERAL_PERMISSION_WRITE_MISSING_ERROR, restoredFileName, restoredFileId, targetFolderId);
                            return result;
                        }
                    }
                    final StorageHelper st = new StorageHelper(null, session, targetFolderId);
                    // The base stream is wrapped as a document so the exporter can apply the
                    // merged operations; the exporter is chosen by the original file name's
                    // format, not the restored name's.
                    final OXDocument oxDoc = new OXDocument(session, null, baseDocStream, origFileName, mimeType, resManager , st);
                    final IExporter exporter = ImExportHelper.getExporterService(null, DocFileHelper.getDocumentFormat(origFileName));
                    // The resolved stream is the document with the operations applied; its
                    // errorCode records how the filter fared and is consulted only after the file
                    // write succeeds.
                    OXDocument.ResolvedStreamInfo resolvedStreamInfo = oxDoc.getResolvedDocumentStream(exporter, resManager, operationsToBeStored, FileStorageFileAccess.CURRENT_VERSION, true, false, false);
                    if (null != resolvedStreamInfo && null != resolvedStreamInfo.resolvedStream) {
                        WriteRestoreInfo info = writeRestoreDocumentFile(session, resolvedStreamInfo.resolvedStream, origFileName, toRestoreFileName, targetFolderId, mimeType);
                        errorCode = info.getErrorCode();
                        restoredFileName = info.getRestoredFileName();
                        restoredFileId = info.getRestoredFileId();
                        // After a successful write, the resolve error code replaces it, and a
                        // filter operation error becomes PARTIAL_WRITTEN because the file was
                        // created despite that error.
                        if (errorCode.isNoError()) {
                            errorCode = resolvedStreamInfo.errorCode;
                            if (resolvedStreamInfo.errorCode.getCode() == ErrorCode.SAVEDOCUMENT_FAILED_FILTER_OPERATION_ERROR.getCode()) {
                                errorCode = ErrorCode.BACKUPDOCUMENT_RESTORE_DOCUMENT_PARTIAL_WRITTEN;
                            }
                            // store _ox debug version if necessary
                            if (null != resolvedStreamInfo.debugStream && st.supportsFileVersions()) {
                                // The version captured before the debug stream is written is
                                // passed to setVersionOfFile once that write succeeds; failures
                                // here are logged at debug level only and leave the error code
                                // unchanged.
                                final File restoredMetaData = info.getRestoredMetaData();
                                final String restoredVersion = restoredMetaData.getVersion();
                               try {
                                   final DocFileHelper.WriteInfo writeInfo = DocFileHelper.writeDocumentStream(session, resolvedStreamInfo.debugStream, restoredFileId, targetFolderId, info.getRestoredMetaData(), st, "_ox", true, false, false);
                                   if (writeInfo.errorCode.isNoError()) {
                                       DocFileHelper.setVersionOfFile(session, targetFolderId, restoredFileId, restoredVersion);
                                   }
                               } catch(Exception e) {
                                   LOG.debug("RT connection: Exception caught while trying to store _ox document version!", e);
                               }
                            }
                        }
                    } else {
                        // Without a resolved stream no file is written; the resolver's error code
                        // is used when present, otherwise sync not possible.
                        errorCode = (null != resolvedStreamInfo) ? resolvedStreamInfo.errorCode : ErrorCode.BACKUPDOCUMENT_SYNC_NOT_POSSIBLE;
                    }
                } else {
                    errorCode = ErrorCode.GENERAL_PERMISSION_CREATE_MISSING_ERROR;
                }
            } catch (OXException e) {
                // Storage errors from folder access, permission checks or the file write map to an
                // error code, defaulting to GENERAL_UNKNOWN_ERROR.
                LOG.warn("RT connection: Exception caught trying to store restored document", e);
                errorCode = ExceptionToErrorCode.map(e, ErrorCode.GENERAL_UNKNOWN_ERROR, false);
            }
            result = new RestoreData(errorCode, restoredFileName, restoredFileId, targetFolderId);
        }
        return result;
    }

    /**
     * Merges backup and client operations by sequence number (osn); an operation at osn n with
     * length opl is followed by osn n+opl. With stored operations present, the client's first osn
     * must lie in [baseOSN, currOSN]. If it equals currOSN, all client operations are appended to
     * the stored ones; otherwise stored operations before it are kept and the client operations
     * follow. Example: stored 10 (opl 1), 11 (opl 2), 13 (opl 1), base 10, curr 14, client
     * starting at 13 yields 10, 11, then the client ops.
     */
    @Override
    public JSONArray getRestoredOperations(int baseOSN, int currOSN, JSONArray storedOperations, JSONArray clientOperations) throws RestoreException {

        // Null lists are rejected with an IllegalArgumentException, so callers pass empty arrays
        // instead.
        Validate.notNull(storedOperations);
        Validate.notNull(clientOperations);

        JSONArray operationsToBeRestored = null;
        try {
            // With no client operations, the stored array instance itself is returned.
            if (JSONHelper.isNullOrEmpty(clientOperations)) {
                operationsToBeRestored = storedOperations;
            } else {
                final JSONObject firstClientOp = clientOperations.getJSONObject(0);

                if (!JSONHelper.isNullOrEmpty(storedOperations)) {
                    final JSONObject firstBackupOp = storedOperations.getJSONObject(0);
                    final int firstClientOSN = firstClientOp.getInt("osn");
                    final int firstBackupOSN = firstBackupOp.getInt("osn");
                    // A client start outside the backup's range has no merge point; with base 10
                    // and curr 14, a first osn of 9 or 15 is rejected.
                    if ((firstClientOSN < baseOSN) || (firstClientOSN > currOSN)) {
                        throw new RestoreException("Restore Document. Logical problem detected, base document newer than client operations!", RestoreException.ErrorCode.SYNC_NO_MERGE_POINT_ERROR);
                    } else if (firstClientOSN == currOSN) {
                        operationsToBeRestored = JSONHelper.appendArray(storedOperations, clientOperations);
                    } else {
                        operationsToBeRestored = new JSONArray();
                        // If the client starts at or before the first stored operation, no stored
                        // operation is kept and only the client operations are restored.
                        if (firstClientOSN > firstBackupOSN) {
                            // osn starts at 0 and after each copied operation becomes that
                            // operation's end (osn + opl); copying stops once that end reaches the
                            // client's first osn or the list runs out.
                            int opl = 0, index = 0, osn  = 0;
                            // copy stored operations until the first client operation is reached
                            while ((index < storedOperations.length()) && (osn < firstClientOSN) ) {
                                final JSONObject op = storedOperations.getJSONObject(index++);
                                osn  = op.getInt("osn");
                                opl  = op.getInt("opl");
                                operationsToBeRestored.put(op);
                                osn += opl;
                            }
                        }
                        operationsToBeRestored = JSONHelper.appendArray(operationsToBeRestored, clientOperations);
                    }
                } else {
                    // With no stored operations, the client operations alone are restored, without
                    // any osn range check.
                    operationsToBeRestored = clientOperations;
                }
            }
        }  catch (JSONException e) {
            // Malformed entries, such as a missing osn or opl, surface as SYNC_NOT_POSSIBLE_ERROR.
            throw new RestoreException("Restore Document - JSON exception caught!", RestoreException.ErrorCode.SYNC_NOT_POSSIBLE_ERROR);
        }
        return operationsToBeRestored;
    }

    /**
     * Creates the restored file in the target folder from docStream. A requested name without
     * extension takes the original's, e.g. "Copy" with original "plan.docx" becomes "Copy.docx",
     * and the title is set to the same name. Name and id are read back from the file object after
     * createFileAndWriteStream, and that object is returned for the later version handling.
     */
    private WriteRestoreInfo writeRestoreDocumentFile(Session session, InputStream docStream, String origFileName, String toRestoreFileName, String targetFolderId, String mimeType) throws OXException {

        ErrorCode errorCode = ErrorCode.NO_ERROR;
        final String orgExt = FileHelper.getExtension(origFileName);
        final String restoredExt = FileHelper.getExtension(toRestoreFileName);

        String restoreFileName = toRestoreFileName;

        if (StringUtils.isEmpty(restoredExt)) {
            StringBuffer strBuf = new StringBuffer(toRestoreFileName);
            strBuf.append(".");
            strBuf.append(orgExt);
            restoreFileName = strBuf.toString();
        }

        final IDBasedFileAccess fileAccess = FileHelper.getFileAccess(null, session);
        final File file = new DefaultFile();
        file.setFileName(restoreFileName);
        file.setFolderId(targetFolderId);
        file.setFileMIMEType(mimeType);
        file.setTitle(restoreFileName);

        errorCode = FileHelper.createFileAndWriteStream(null, session, fileAccess, file, docStream);

        final String restoredFileName = file.getFileName();
        final String restoredFileId = file.getId();

        return new WriteRestoreInfo(errorCode, restoredFileName, restoredFileId, file);
    }

    /**
     * Null or empty ids are logged as unknown. Requests and successes log at info level and
     * failures at warning level with the error code; no current RestoreMessage value reaches the
     * default branch, which logs at error level.
     */
    private void logRestoreMessage(RestoreMessage msgType, String restoreId, String targetFolderId, ErrorCode errorCode) {
        final String logRestoreId  = StringUtils.isEmpty(restoreId) ? "unknown" : restoreId;
        final String logTargetFolderId = StringUtils.isEmpty(targetFolderId) ? "unknown" : targetFolderId;
        ELogLevel logLevel = ELogLevel.E_INFO;
        String logMessage = null;

        switch(msgType) {
            case RESTORE_REQUESTED:
                logMessage = "RT connection: Restore document requested for: " + logRestoreId + ", target folder: " + logTargetFolderId;
                break;
            case RESTORE_SUCCESS:
                logMessage = "RT connection: Restore document was successful for: " + logRestoreId + ", target folder: " + logTargetFolderId;
                break;
            case RESTORE_FAILED:
                logMessage = "RT connection: Restore document failed for: " + logRestoreId + ", target folder: " + logTargetFolderId + ", with error: " + errorCode.toString();
                logLevel = ELogLevel.E_WARNING;
                break;
            default:
                logMessage = "RT connection: unknown message type for 'Restore Document', please check implementation!";
                logLevel = ELogLevel.E_ERROR;
                break;
        }
        LogWithLevel.log(LOG, logLevel, logMessage, null);
    }
}
