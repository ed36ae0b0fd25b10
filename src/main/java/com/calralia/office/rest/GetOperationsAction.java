package com.calralia.office.rest;

import static com.calralia.office.rest.ParameterDefinitions.PARAM_AUTH_CODE;
import static com.calralia.office.rest.ParameterDefinitions.PARAM_FILE_ID;
import static com.calralia.office.rest.ParameterDefinitions.PARAM_FOLDER_ID;
import static com.calralia.office.rest.ParameterDefinitions.PARAM_SUBACTION_CLOSE;
import static com.calralia.office.rest.ParameterDefinitions.PARAM_SUBACTION_OPEN;
import static com.calralia.office.rest.ParameterDefinitions.PARAM_SUBACTION_PREFETCH;
import static com.calralia.office.rest.ParameterDefinitions.PARAM_SUB_ACTION;
import static com.calralia.office.rest.ParameterDefinitions.PARAM_VERSION;

import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.ajax.requesthandler.AJAXRequestResult;
import com.calralia.config.ConfigurationService;
import com.calralia.exception.OXException;
import com.calralia.file.storage.File;
import com.calralia.file.storage.FileStorageFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.log.Log;
import com.calralia.office.document.ChunkableDocLoader;
import com.calralia.office.document.DocFileHelper;
import com.calralia.office.document.ImExportHelper;
import com.calralia.office.document.OXDocument;
import com.calralia.office.document.OXDocumentHelper;
import com.calralia.office.filter.api.FilterException;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.filter.core.FilterExceptionToErrorCode;
import com.calralia.office.htmldoc.GenericHtmlDocumentBuilder;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.message.OperationHelper;
import com.calralia.office.rest.job.AsyncJobWorker;
import com.calralia.office.rest.operations.GetOperationsJob;
import com.calralia.office.rest.operations.OperationData;
import com.calralia.office.rest.operations.OperationDataAccess;
import com.calralia.office.rest.operations.OperationDataCache;
import com.calralia.office.rest.operations.OperationTools;
import com.calralia.office.rest.operations.OperationsResult;
import com.calralia.office.rest.tools.ConversionHelper;
import com.calralia.office.rest.tools.EncryptionInfo;
import com.calralia.office.rest.tools.HttpStatusCode;
import com.calralia.office.rest.tools.ParamValidator;
import com.calralia.office.tools.common.memory.MemoryObserver;
import com.calralia.office.tools.common.system.SystemInfoHelper;
import com.calralia.office.tools.doc.ApplicationType;
import com.calralia.office.tools.doc.DocumentFormat;
import com.calralia.office.tools.doc.DocumentFormatHelper;
import com.calralia.office.tools.doc.ExtensionHelper;
import com.calralia.office.tools.doc.StreamInfo;
import com.calralia.office.tools.doc.Sync;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.error.ExceptionToErrorCode;
import com.calralia.office.tools.files.FileHelper;
import com.calralia.office.tools.files.StorageHelper;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.office.tools.user.AuthorizationCache;
import com.calralia.server.ServiceLookup;
import com.calralia.tools.session.ServerSession;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link GetOperationsAction} converts a provided document into JSON operations.
 *
 */
public class GetOperationsAction extends DocumentRESTAction {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(GetOperationsAction.class);

    private static final String[] aMandatoryParams = { PARAM_FILE_ID, PARAM_FOLDER_ID };

    private static final int MAX_DOCUMENT_FILE_SIZE = 100;  // in MB

    /**
     * Prefetch jobs are queued on this worker; shutdown() stops it.
     */
    private AsyncJobWorker<GetOperationsJob> aGetOpsAsyncWorker = new AsyncJobWorker<GetOperationsJob>(1);

    public GetOperationsAction(ServiceLookup servicesDEPRECATED) {
        super(servicesDEPRECATED);
    }

    @Override
    public AJAXRequestResult perform(AJAXRequestData requestData, ServerSession session) throws OXException {

        AJAXRequestResult aResult = null;

        // 0: check, whether all mandatory parameters are set
        if (!ParamValidator.areAllParamsNonEmpty(requestData, aMandatoryParams)) {
            // Requests missing a file or folder id are rejected before any storage access.
            return ParamValidator.getResultFor(HttpStatusCode.BAD_REQUEST.getStatusCode());
        }

        String folderId = requestData.getParameter(PARAM_FOLDER_ID);
        String fileId   = requestData.getParameter(PARAM_FILE_ID);
        String authCode = requestData.getParameter(PARAM_AUTH_CODE);

        // The read check runs before the subaction is examined, so close and prefetch also require
        // read access.
        if (!ParamValidator.canReadFile(session, folderId, fileId)) {
            return ParamValidator.getResultFor(HttpStatusCode.FORBIDDEN.getStatusCode());
        }

        String subAction = requestData.getParameter(PARAM_SUB_ACTION);
        // A missing subaction is treated as open.
        subAction = null == subAction ? PARAM_SUBACTION_OPEN : subAction;

        String encryptionInfo = null;
        String cryptoAction   = "";
        // An empty auth code counts as absent: no decryption and no encryption info.
        if (StringUtils.isNotEmpty(authCode)) {
            cryptoAction = "Decrypt";
            encryptionInfo = EncryptionInfo.createEncryptionInfo(session, authCode);
        }

        IDBasedFileAccess fileAccess = getFileAccess(session, requestData, cryptoAction);
        // A missing file access is reported as an arguments error in the result, not thrown.
        if (null == fileAccess) {
            return new AJAXRequestResult(ErrorCode.GENERAL_ARGUMENTS_ERROR.getAsJSONResultObject());
        }

        JSONObject jsonResult = new JSONObject();
        ErrorCode errorCode = ErrorCode.NO_ERROR;
        try {
            if (subAction.equalsIgnoreCase(PARAM_SUBACTION_OPEN)) {
                // 1: try to get the document data from the cache
                String version = null == requestData.getParameter(PARAM_VERSION) ? FileStorageFileAccess.CURRENT_VERSION : requestData.getParameter(PARAM_VERSION);
                // The cache key includes version and context id, so the same file id in two
                // contexts never shares an entry.
                OperationData aCachedData = OperationDataCache.getInstance().get(fileId, version, session.getContextId());
                if (null != aCachedData) {
                    // A cached entry is used only if its hash equals the file's current MD5 sum;
                    // otherwise the document is loaded again. This reads metadata on every cache
                    // hit.
                    aCachedData = getHashForDocument(fileAccess, fileId, version).equals(aCachedData.getHash()) ? aCachedData : null;
                }

                if (null == aCachedData) {
                    // 2: document data isn't found in cache, so try to retrieve
                    //    operations from provided document
                    OperationsResult aDocOpsResult = getOperationsFromDocument(fileAccess, session, folderId, fileId, version, encryptionInfo);
                    errorCode = aDocOpsResult.getErrorCode();
                    // Only successful loads are cached; failures return their error code and leave
                    // the cache unchanged.
                    if (errorCode.isNoError()) {
                        jsonResult = getJsonResult(aDocOpsResult, folderId, fileId);

                        // 3. add generated data to cache
                        final String key = OperationDataCache.getKeyFromProps(fileId, version, session.getContextId());
                        final OperationData data = new OperationData(key, aDocOpsResult.getHash(),
                            aDocOpsResult.getHtmlDoc(), aDocOpsResult.getPreviewData(), aDocOpsResult.getOperations());
                        OperationDataCache.getInstance().put(key, data);
                    }
                    // Logged for every cache miss, whether or not loading succeeded.
                    LOG.info("GetOperationsAction: Document " + fileId + " in context " + session.getContextId() + " was not found in cache");
                } else {
                    // 2a: operation data found in cache, just transfer them from internal
                    //     format to format as it is required by the call
                    jsonResult = getJsonResult(aCachedData, folderId, fileId);
                    LOG.info("GetOperationsAction: Document " + fileId + " in context " + session.getContextId() + " found in cache");
                }

                // The "error" key is always set for open, with NO_ERROR on a cache hit or a
                // successful load.
                jsonResult.put("error", errorCode.getAsJSON());
                if (StringUtils.isNotEmpty(encryptionInfo)) {
                    // The auth code is stored per context, user and file only for encrypted opens;
                    // the close subaction removes it.
                    AuthorizationCache.addKey(String.valueOf(session.getContextId()), String.valueOf(session.getUserId()), fileId, authCode);
                }

                aResult = new AJAXRequestResult(jsonResult);

            } else if (subAction.equalsIgnoreCase(PARAM_SUBACTION_CLOSE)) {

                // Close only drops the stored auth code; no document data is touched.
                AuthorizationCache.removeKey(String.valueOf(session.getContextId()), String.valueOf(session.getUserId()), fileId);
                aResult = ParamValidator.getResultFor(HttpStatusCode.OK.getStatusCode());

            } else if (subAction.equalsIgnoreCase(PARAM_SUBACTION_PREFETCH)) {
                // 1: load the document asynchronously, if it's not already in the cache
                if (StringUtils.isEmpty(authCode)) {
                    // Prefetch runs only without an auth code, so encrypted documents are never
                    // prefetched. The reply is OK either way.
                    String version = null == requestData.getParameter(PARAM_VERSION) ? FileStorageFileAccess.CURRENT_VERSION : requestData.getParameter(PARAM_VERSION);
                    // A job is queued only when no cache entry exists. Prefetch does not compare
                    // hashes; a later open still does.
                    if (!OperationDataCache.getInstance().hasEntryAndTouch(fileId, version, session.getContextId())) {
                        aGetOpsAsyncWorker.addJob(new GetOperationsJob(session, folderId, fileId, version));
                    }
                }
                aResult = ParamValidator.getResultFor(HttpStatusCode.OK.getStatusCode());
            } else {
                // Any other subaction value gets 400.
                aResult = ParamValidator.getResultFor(HttpStatusCode.BAD_REQUEST.getStatusCode());
            }
        } catch (OXException e) {

            // log exception and return an error to the client
            errorCode = ExceptionToErrorCode.map(e, ErrorCode.GENERAL_UNKNOWN_ERROR, false);
            // jsonResult may already hold operations from a load that failed later, for example
            // while caching; the "error" key is set on top of them.
            try { jsonResult.put("error", errorCode.getAsJSON()); } catch (JSONException e1) { /* nothing to do */ }
            aResult = new AJAXRequestResult(jsonResult);
            LOG.error("GetOperationsAction: Exception caught trying to generate operations for provided document", e);
        } catch (Exception e) {
            // log exception and return an error to the client
            errorCode = ErrorCode.GENERAL_UNKNOWN_ERROR;
            // Exceptions other than OXException are all reported as GENERAL_UNKNOWN_ERROR.
            try { jsonResult.put("error", errorCode.getAsJSON()); } catch (JSONException e1) { /* nothing to do */ }
            aResult = new AJAXRequestResult(jsonResult);
            LOG.error("GetOperationsAction: Exception caught trying to generate operations for provided document", e);
        }

        return aResult;
    }

 // - internal methods --------------------------------------------------

	private static JSONObject getJsonResult(OperationDataAccess aOpsData, String folderId, String fileId) throws JSONException {
		JSONObject jsonResult = new JSONObject();
	    // The "preview" and "htmlDoc" keys are left out when null, so clients must handle their
	    // absence.
	    jsonResult.put("operations", aOpsData.getOperations());
	    if (null != aOpsData.getPreviewData())
	        jsonResult.put("preview", aOpsData.getPreviewData());
	    if (null != aOpsData.getHtmlDoc())
	        jsonResult.put("htmlDoc", aOpsData.getHtmlDoc());

	    Sync aSyncInfo = new Sync(LOG, folderId, fileId);
	    // The sync info always reports file version "1", whatever version was requested.
	    aSyncInfo.updateFileVersion("1");
	    jsonResult.put("syncInfo", aSyncInfo.toJSON());
		return jsonResult;
	}

    public void shutdown() {
        aGetOpsAsyncWorker.shutdown();
    }

    /**
     * Returns errors inside OperationsResult for size, memory and load failures. Exceptions from
     * metadata access or conversion propagate to the caller.
     */
    public static OperationsResult getOperationsFromDocument(IDBasedFileAccess fileAccess, ServerSession session, String folderId, String fileId, String version, String encryptionInfo) throws Exception {

        File metaData = fileAccess.getFileMetadata(fileId, version);
        String fileName = metaData.getFileName();
        String mimeType = metaData.getFileMIMEType();
        long fileSize = metaData.getFileSize();
        InputStream documentStream = null;
        String extension = FileHelper.getExtension(fileName, true);
        DocumentFormat docFormat = DocumentFormat.NONE;
        ErrorCode errorCode = ErrorCode.NO_ERROR;

        // Both checks must pass, and the size limit is strict: with the default of 104857600
        // bytes, a file of exactly that size is rejected.
        if (fileSize < maxDocumentFileSize() && isMemConsumptionForDocumentOk(fileSize, encryptionInfo)) {
            Map<String, String> conversionFormat = DocumentFormatHelper.getConversionFormatInfo(mimeType, extension);

            // Formats that need conversion are converted first. The converted extension then
            // replaces the original one when deriving the document format.
            if (null != conversionFormat) {
                // this is the case where we get a non zip/compressed based file like doc
                // convert into appropriate format

    		    ConversionHelper.ConversionData aConversionData = ConversionHelper.convertDocument(session, fileId, folderId, version, fileName, conversionFormat, encryptionInfo);
        	    errorCode = aConversionData.getErrorCode();
        	    documentStream = aConversionData.getInputStream();
        		extension = aConversionData.getExtension();
        		docFormat = ExtensionHelper.getDocumentFormatFromExtension(extension);
            } else {
            	// Formats that need no conversion are read directly from storage.
            	StorageHelper storeHelper = new StorageHelper(null, session, folderId);
            	StreamInfo streamInfo = DocFileHelper.getDocumentStream(null, session, folderId, fileId, version, storeHelper, encryptionInfo);
            	errorCode = streamInfo.getErrorCode();
            	documentStream = streamInfo.getDocumentStream();
            	docFormat = streamInfo.getDocumentFormat();
            }

            // Loading needs both a clean error code and a stream.
            if ((errorCode.isNoError()) && (null != documentStream)) {
            	return loadDocumentFromStream(session, documentStream, docFormat, metaData);
            }

            // A missing stream without an error code becomes GENERAL_UNKNOWN_ERROR, so callers
            // never see NO_ERROR without operations.
            errorCode = errorCode.isNoError() ? ErrorCode.GENERAL_UNKNOWN_ERROR : errorCode;
        } else {
            // Oversized files and insufficient memory share this error code.
            errorCode = ErrorCode.LOADDOCUMENT_COMPLEXITY_TOO_HIGH_ERROR;
        }

        return new OperationsResult(errorCode);
    }

	/**
	 * Text and presentation share the generic loader; spreadsheets use the chunked loader.
	 */
	public static OperationsResult loadDocumentFromStream(ServerSession session, InputStream documentStream, DocumentFormat docFormat, File metaData) throws Exception {
        ApplicationType appType = ApplicationType.documentFormatToApplicationType(docFormat);

        switch (appType) {
		case APP_PRESENTATION:
		case APP_TEXT:
	        return loadDocument(session, documentStream, docFormat, appType, metaData);

		case APP_SPREADSHEET:
	        return loadSpreadsheetDocument(session, documentStream, docFormat, metaData);

        default:
		    // Other application types throw; perform reports this as GENERAL_UNKNOWN_ERROR.
		    throw new IllegalArgumentException("Unknown application type provided to " );
        }
	}

    /**
     * Determines if available memory is sufficient to convert/load a document from
     * the provided size. Note, the current algorithm is very simple in favor of highest speed
     * possible. Basically, we try to make sure, that based on the used and maximum heap size
     * there is still room for other data sets transmitted.
     *
     * @param nFileSize Contains the size of the document to be loaded.
     * @return boolean value indicating, whether document load is feasible or not. A positive
     *  return value means that load should be possible.
     */
    public static boolean isMemConsumptionForDocumentOk(long nFileSize, String encryptionInfo) {

        // check, whether there is enough free memory available to delegate the load of
        // provided document
        MemoryObserver aMemObserver = MemoryObserver.getMemoryObserver();
        // The observer's usage threshold is checked first; if it is exceeded, the heap arithmetic
        // below is irrelevant.
        boolean bMemExceeded = aMemObserver.isUsageThresholdExceeded();

        SystemInfoHelper.MemoryInfo memInfo = SystemInfoHelper.getMemoryInfo();

        // to adapt for different heap size to used heap file ratios, we use this threshold and compare it
        // against the difference of used heap vs max. heap
        float fCurrentFileSizeFactor = StringUtils.isEmpty(encryptionInfo) ? 1.0F : 1.75F;

        // Strictly more than 100 MB must remain after reserving the file size, scaled by 1.75 when
        // encrypted. Example: max 1024 MB, used 800 MB, encrypted 40 MB file reserves 70 MB,
        // leaving 154 MB, so load is allowed.
        return !bMemExceeded && ((memInfo.maxHeapSize - memInfo.usedHeapSize  - Math.round(nFileSize * fCurrentFileSizeFactor)) > 100 * 1024 * 1024) ? true : false;
    }

    /**
     * The MD5 sum from metadata serves as the cache validation hash.
     */
    public static String getHashForDocument(IDBasedFileAccess fileAccess, String fileId, String version) throws Exception {
        return fileAccess.getFileMetadata(fileId, version).getFileMD5Sum();
    }

    /**
     * The called method tries to load and convert the provided document into a set
     * of operations, that are easier to handle and to process in frontend and backend.
     *
     * @param session The current session data (context, user).
     *
     * @param documentStream The input stream for the document data.
     *
     * @param docFormat The information about the format the document provided in the 'documentStream'
     *  parameter has.
     *
     * @param appType enumeration value specifying, which kind of document is to be loaded.
     * The allowed values can be found in the class file ApplicationType.java
     *
     * @param metaData document metadata that is used to fetch information such as file name,
     *  file mime type, ...
     *
     * @return OperationsResult structure containing relevant information or error codes
     * if operation was not successful.
     *
     * @throws Exception in case of errors.
     */
    private static OperationsResult loadDocument(ServerSession session, InputStream documentStream,
    		                             DocumentFormat docFormat, ApplicationType appType,
    		                             File metaData) throws Exception {
        ErrorCode errorCode = ErrorCode.NO_ERROR;

        try {
            // The importer is chosen by document format.
            IImporter importer = ImExportHelper.getImporterService(null, docFormat);
            String module = ApplicationType.enumToString(appType);
            String htmlDoc = null;

            OXDocumentHelper oxDocHelper = new OXDocumentHelper(null, session, documentStream, new ResourceManager());

            JSONObject docOperations = oxDocHelper.getOperations(session, importer);

            // An HTML document is built only when fast load is active for this module and session;
            // otherwise htmlDoc stays null.
            if (GenericHtmlDocumentBuilder.isFastLoadActive(module, session)) {
                htmlDoc = GenericHtmlDocumentBuilder.buildHtmlDocument(module, docOperations, metaData, session);
            }

            // State numbers are set after the HTML document was built from the same operations.
            OperationTools.setOperationStateNumberToOperations(oxDocHelper.getUniqueDocumentId(), docOperations);

            // now create a structure our short term cache can work with
            return new OperationsResult(errorCode, htmlDoc, null, getOperationsArray(docOperations), metaData.getFileMD5Sum());

        } catch (FilterException e) {
            // Only FilterException is mapped here; other exceptions propagate, and the stream is
            // still closed.
            errorCode = handleFilterException(metaData.getId(), e);
        } finally {
            // The stream is closed on every path, including success.
            IOUtils.closeQuietly(documentStream);
        }
        return new OperationsResult(errorCode);
    }

    /**
     * The called method tries to load and convert the provided spreadsheet document into
     * a set of operations. If the spreadsheet consists of multiple sheets, the global
     * operations, the index of the active sheet and the operations of the active sheet
     * are provided as preview data, the remaining operations are provided as operations.
     *
     * @param session The current session data (context, user).
     *
     * @param documentStream The input stream for the document data.
     *
     * @param docFormat The information about the format the document provided in the 'documentStream'
     *  parameter has.
     *
     * @param metaData document metadata that is used to fetch information such as file name,
     *  file mime type, ...
     *
     * @return OperationsResult structure containing relevant information or error codes
     * if operation was not successful.
     *
     * @throws Exception in case of errors.
     */
    private static OperationsResult loadSpreadsheetDocument(ServerSession session, InputStream documentStream,
                                      DocumentFormat docFormat, File metaData) throws Exception {

        OXDocument oxDocument = new OXDocument(session, null, documentStream,
            metaData.getFileName(), metaData.getFileMIMEType(), new ResourceManager(), null);
        JSONObject operations = new JSONObject();
        // A load error in OXDocument skips import and is returned directly.
        ErrorCode errorCode = oxDocument.getLastError();
        if (errorCode.isNoError()) {
            try {
                IImporter importer = ImExportHelper.getImporterService(null, docFormat);

                if (importer != null) {
                    JSONObject previewData = null;
                    ChunkableDocLoader chunkDocLoader = new ChunkableDocLoader(oxDocument, importer, new JSONObject());

                    chunkDocLoader.prepareLoad();

                    // with docLoader.prepareLoad() has been called, we can now get first chunk
                    JSONObject globalOps = chunkDocLoader.getGlobalOperations();
                    JSONObject activeOps = chunkDocLoader.getActiveOperations();
                    // With more than one part, preview gets global ops, activeSheet and active
                    // ops, and operations gets only the remaining ones. With one part, everything
                    // goes into operations.
                    int partsCount = chunkDocLoader.getPartsCount();
                    // and now copy the data from the sources to our cache and return value
                    if (partsCount > 1) {
                        // the preview contains the global ops, the active sheet index and the active sheet ops
                        previewData = globalOps;
                        // previewData is the object returned by getGlobalOperations, so this put
                        // modifies that object.
                        previewData.put("activeSheet", chunkDocLoader.getActivePartIndex());
                        OperationHelper.appendJSON(previewData, activeOps);
                    } else {
                        OperationHelper.appendJSON(operations, globalOps);
                        OperationHelper.appendJSON(operations, activeOps);
                    }

                    // even if we have only one chunk we need to check for any remaining
                    OperationHelper.appendJSON(operations, chunkDocLoader.getRemainingOperations());

                    // State numbers are applied to operations only, not to the preview data.
                    OperationTools.setOperationStateNumberToOperations(oxDocument.getUniqueDocumentId(), operations);

                    return new OperationsResult(errorCode, null, previewData, getOperationsArray(operations), metaData.getFileMD5Sum());
                }
                // Reached only when no importer exists for the format.
                errorCode = ErrorCode.LOADDOCUMENT_NO_FILTER_FOR_DOCUMENT_ERROR;
            } catch (FilterException e) {
                errorCode = handleFilterException(metaData.getId(), e);
            } catch (Exception e) {
                // Unlike loadDocument, any other exception here becomes LOADDOCUMENT_FAILED_ERROR
                // instead of propagating.
                errorCode = ErrorCode.LOADDOCUMENT_FAILED_ERROR;
                LOG.warn("GetOperationsActions: Exception caught", e);
            } finally {
                IOUtils.closeQuietly(documentStream);
            }
        }

        // if we reach as here, we failed to get the chunk data from provided document
        return new OperationsResult(errorCode);
    }

    private static ErrorCode handleFilterException(String fileId, FilterException e) {
        ErrorCode errorCode;
        // This default applies only if FilterExceptionToErrorCode.map falls back to it.
        errorCode = ErrorCode.LOADDOCUMENT_CANNOT_RETRIEVE_OPERATIONS_ERROR;
        FilterExceptionToErrorCode.LogLevel level = FilterExceptionToErrorCode.determineLogLevel(e);
        FilterExceptionToErrorCode.log(LOG, level, "GetOperationsActions caught filter exception. ", "document: " + fileId, e);
        // Both memory codes are reported as GENERAL_MEMORY_TOO_LOW_ERROR. Free heap is logged only
        // for the minimum-free-heap case.
        if ((e.getErrorcode() == FilterException.ErrorCode.MEMORY_USAGE_TOO_HIGH) || (e.getErrorcode() == FilterException.ErrorCode.MEMORY_USAGE_MIN_FREE_HEAP_SPACE_REACHED)) {
            // memory of server too low to load a large document
            errorCode = ErrorCode.GENERAL_MEMORY_TOO_LOW_ERROR;
            if (e.getErrorcode() == FilterException.ErrorCode.MEMORY_USAGE_MIN_FREE_HEAP_SPACE_REACHED) {
                SystemInfoHelper.MemoryInfo memInfo = SystemInfoHelper.getMemoryInfo();
                // Free heap is shown in whole MB, truncated: max 2048 MB and used 1900.5 MB logs
                // "147".
                String freeMemString = memInfo == null ? "unknown" : Long.valueOf((memInfo.maxHeapSize - memInfo.usedHeapSize) / (1024 * 1024)).toString();
                LOG.info("Document could not be loaded, because current available heap space is not sufficient. Current free heap space: " + freeMemString + " MB");
            }
        } else {
            // All other filter errors are mapped, falling back to
            // LOADDOCUMENT_CANNOT_RETRIEVE_OPERATIONS_ERROR.
            errorCode = FilterExceptionToErrorCode.map(e, errorCode);
        }
        return errorCode;
    }

    /**
     * Returns the maximum file size a document is allowed to have.
     * Note the possibility to define the max allowed size by setting
     * the option "com.calralia.office.maxDocumentFileSize".
     * The option must be set to define file size in MB.
     *
     * @return the maximum allowed document size in bytes
     */
    private static long maxDocumentFileSize() {
        ConfigurationService configService;

        configService = ServiceLookupRegistry.get().getService(ConfigurationService.class);
        // Without a configuration service the limit is 100 MB, which is 104857600 bytes.
        long nMaxDocumentFileSize = MAX_DOCUMENT_FILE_SIZE * 1024 * 1024;
        if (null != configService) {
            // The value is configured in MB. Multiplying by long avoids int overflow: 4096 yields
            // 4294967296 bytes.
            nMaxDocumentFileSize = configService.getIntProperty("com.calralia.office.maxDocumentFileSize", MAX_DOCUMENT_FILE_SIZE) * 1024L * 1024L;
        }

        return nMaxDocumentFileSize;
    }

    private static JSONArray getOperationsArray(JSONObject opsObject) {
    	// Returns null when the object or its "operations" array is missing; that null is what
    	// gets cached and sent.
    	return ((null != opsObject) && (null != opsObject.optJSONArray("operations"))) ? opsObject.optJSONArray("operations") : null;
    }
}
