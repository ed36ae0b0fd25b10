/*
 * Runs a background prefetch of one document version. run opens the session's file access and
 * loads the operations through GetOperationsAction. On success, it stores the hash, HTML, preview
 * and operations in the shared OperationDataCache, keyed by file id, version and context. A failed
 * load or exception is only logged.
 */
package com.calralia.office.rest.operations;

import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.log.Log;
import com.calralia.office.rest.GetOperationsAction;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.tools.session.ServerSession;

/**
 * Loads a document's operations in the background and puts them into the cache, so that a later open is answered from
 * there.
 */
public class GetOperationsJob implements Runnable {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(GetOperationsJob.class);

    private final ServerSession session;
    private final String folderId;
    private final String fileId;
    private final String version;

    public GetOperationsJob(ServerSession session, String folderId, String fileId, String version) {
        this.session = session;
        this.folderId = folderId;
        this.fileId = fileId;
        this.version = version;
    }

    @Override
    public void run() {
        try {
            final IDBasedFileAccess fileAccess = ServiceLookupRegistry.get().getService(IDBasedFileAccessFactory.class).createAccess(session);
            final OperationsResult result = GetOperationsAction.getOperationsFromDocument(fileAccess, session, folderId, fileId, version, null);
            if (result.getErrorCode().isNoError()) {
                // Built exactly as OperationDataCache.get builds its lookup key, or later opens
                // miss the entry; e.g. context 5, file "42" and version "3" give "5/42/3".
                final String key = OperationDataCache.getKeyFromProps(fileId, version, session.getContextId());
                OperationDataCache.getInstance().put(key, new OperationData(key, result.getHash(), result.getHtmlDoc(), result.getPreviewData(), result.getOperations()));
            } else {
                LOG.info("Prefetch of document " + fileId + " failed: " + result.getErrorCode());
            }
        } catch (Exception e) {
            LOG.warn("Prefetch of document " + fileId + " failed", e);
        }
    }
}
