/*
 * Keeps a cluster-wide backup of open documents so they can be restored. One process-wide instance
 * is created by init and cleared by destroy. It records per-document state in a shared document
 * directory, stores the document bytes and appended operations as managed streams, and tracks
 * resource references per document. Registration writes the base document, and operation chunks
 * are appended to an operations stream along with the new OSN. getDocumentRestoreData reads all of
 * it back as a base stream, resources and a flat operation list, while the sync lock guards
 * directory access and dispose.
 */
package com.calralia.office.backup.manager.impl;

import com.calralia.exception.ExceptionUtils;
import com.calralia.exception.OXException;
import com.calralia.log.Log;
import com.calralia.office.backup.distributed.DistributedDocumentResourceManager;
import com.calralia.office.backup.distributed.DistributedDocumentStreamManager;
import com.calralia.office.backup.manager.DocumentBackupController;
import com.calralia.office.backup.manager.DocumentRestoreData;
import com.calralia.office.hazelcast.access.HazelcastAccess;
import com.calralia.office.hazelcast.doc.DocumentDirectory;
import com.calralia.office.hazelcast.doc.DocumentResourcesDirectory;
import com.calralia.office.imagemgr.Resource;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.tools.message.MessageChunk;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentState;
import com.calralia.office.tools.directory.IStreamIDCollection;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.json.JSONHelper;
import com.calralia.office.tools.monitoring.RestoreDocEvent;
import com.calralia.office.tools.monitoring.RestoreDocEventType;
import com.calralia.office.tools.monitoring.Statistics;
import com.calralia.server.ServiceLookup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements StoreOperationData, so the backup worker created in the constructor can be given this
 * instance.
 */
public class DocumentBackupManager
    implements DocumentBackupController, StoreOperationData {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(DocumentBackupManager.class);
    /**
     * Marker OSN for an entry that was created but not yet given its initial OSN;
     * updateDocumentInitState replaces a base OSN only while it still has this value.
     */
    private static final int OSN_UNDEFINED = -1;
    /**
     * Holds the single instance; compareAndSet in init stores only when the reference is empty, so
     * a second init before destroy leaves the first instance in place.
     */
    private static final AtomicReference<DocumentBackupManager> REF = new AtomicReference<DocumentBackupManager>();

    /**
     * Used only to turn stored resource ids into managed Resource objects on restore; dispose sets
     * it to null.
     */
    private ResourceManager resourceManager;
    /**
     * Shared map from DocRestoreID to DocumentState; reads and writes go through the sync lock,
     * and dispose sets it to null.
     */
    private DocumentDirectory documentDir;
    /**
     * Receives operation chunks from addOperations; it is handed this manager, whose
     * storePendingOperationsToDocumentState appends a chunk to the stored operations stream.
     */
    private final AsyncBackupWorker backupWriter;
    /**
     * Lock for documentDir calls and for dispose, which clears the fields.
     */
    private final Object sync = new Object();

    private final DistributedDocumentStreamManager distributedDocumentStreamManager;
    private final DistributedDocumentResourceManager distributedDocumentResourceManager;
    private final CleanupBackupDocTask cleanupTask;
    /**
     * Cluster member id written into each state this instance registers or deregisters; it is null
     * when init could not read the local member.
     */
    private final String uniqueInstanceID;

    private DocumentBackupManager(ServiceLookup serviceLookupDEPRECATED, DocumentDirectory docDir, DocumentResourcesDirectory docResDir, String uniqueInstanceID) {
        this.distributedDocumentStreamManager = new DistributedDocumentStreamManager(null, uniqueInstanceID);
        this.distributedDocumentResourceManager = new DistributedDocumentResourceManager(null, docResDir, uniqueInstanceID);
        this.cleanupTask = new CleanupBackupDocTask(null, this, docDir);

        this.resourceManager = new ResourceManager();
        this.documentDir = docDir;

        this.backupWriter = new AsyncBackupWorker(this);
        this.uniqueInstanceID = uniqueInstanceID;
    }

    /**
     * Reads the local cluster member id first; a failure is only logged, and the instance is then
     * built with a null id.
     */
    public static void init(ServiceLookup serviceLookupDEPRECATED, DocumentDirectory docDir, DocumentResourcesDirectory docResDir) {
        String uuid = null;
        try {
            uuid = HazelcastAccess.getLocalMember().getUuid();
        } catch (OXException e) {
            LOG.error("RT connection: Please check package installation. Retrieving the Hazelcast local member not possible!", e);
        }
        REF.compareAndSet(null, new DocumentBackupManager(null, docDir, docResDir, uuid));
    }

    public static void destroy() {
        // getAndSet clears the reference before disposing, so get returns null afterwards and a
        // repeated destroy does nothing.
        final DocumentBackupManager docDataManager = REF.getAndSet(null);
        if (null!=docDataManager)
            docDataManager.dispose();
    }

    public static final DocumentBackupManager get() {
        return REF.get();
    }

    /**
     * Stores the document bytes as a managed stream, records the stream id in the directory entry,
     * and returns false only when the directory or stream store throws OXException.
     */
    @Override
    public boolean registerDocument(DocRestoreID docRestoreId, String fileName, String mimeType, int osn, String version, byte[] docContent) {

        Validate.notNull(docRestoreId);
        Validate.notNull(docContent);

        try {
            DocumentState storedDocState = null;
            synchronized (sync) {
                storedDocState = documentDir.get(docRestoreId);
            }
            // A new entry is created with OSN -1 and the osn argument is not used;
            // updateDocumentInitState later fills in the base OSN while it is still -1.
            if (null == storedDocState) {

                LOG.debug("RT connection: Document Restore creates new entry for " + docRestoreId.toString() + " at " + System.currentTimeMillis());

                // create new entry
                storedDocState = new DocumentState(docRestoreId, uniqueInstanceID, OSN_UNDEFINED, version);
                storedDocState.setFileName(fileName);
                storedDocState.setMimeType(mimeType);
                final String managedDocFileId = distributedDocumentStreamManager.addDocumentStreams(docRestoreId, docContent);
                storedDocState.setManagedDocFileId(managedDocFileId);

                Statistics.handleRestoreDocEvent(new RestoreDocEvent(RestoreDocEventType.NEW_DOC));
            } else {

                LOG.debug("RT connection: Document Restore overwrites entry for " + docRestoreId.toString() + " at " + System.currentTimeMillis());

                // overwrite doc streams and clear stored resource lists
                final String managedDocFileId = distributedDocumentStreamManager.addDocumentStreams(docRestoreId, docContent);

                // Re-registering resets the entry to a fresh base: resource references are
                // dropped, base and current OSN and version all take the given values, and the
                // operations stream id is cleared so restore replays no earlier operations.
                distributedDocumentResourceManager.removeDocResources(docRestoreId);
                storedDocState.setBaseOSN(osn);
                storedDocState.setBaseVersion(version);
                storedDocState.setCurrentOSN(osn);
                storedDocState.setCurrentVersion(version);
                storedDocState.setManagedOpsFileId(null);
                storedDocState.setManagedDocFileId(managedDocFileId);
                storedDocState.setFileName(fileName);
                storedDocState.setMimeType(mimeType);
            }
            // Both branches end here: the entry is marked active with the current time and this
            // member's id, then written back.
            storedDocState.setActive(true);
            storedDocState.setTimeStamp(new Date().getTime());
            storedDocState.setUniqueInstanceId(uniqueInstanceID);
            synchronized (sync) {
                // documentDir is checked again because dispose may have set it to null since the
                // read.
                if (null != documentDir) {
                    documentDir.set(docRestoreId, storedDocState);
                }
            }
            return true;
        } catch (OXException e) {
            LOG.warn("RT connection: Exception while creating global backup structure for document", e);
            return false;
        }
    }

    /**
     * Returns true whenever an entry exists, even if its base OSN was already set and nothing
     * changed; returns false for a null id, a missing entry or a directory error.
     */
    @Override
    public boolean updateDocumentInitState(DocRestoreID docRestoreId, int osn) {

        if(docRestoreId == null) {
            LOG.debug("RT connection: DocumentBackupManager called with DocRestoreId set to null, ignore request!");
            return false;
        }

        // set the base OSN only if it is still undefined
        try {
            DocumentState storedDocState = null;
            synchronized (sync) {
                storedDocState = documentDir.get(docRestoreId);
            }
            if (null == storedDocState) {
                return false;
            }
            // Example: with a stored base OSN of -1, a call with osn 12 stores 12; a later call
            // with osn 20 then leaves 12 in place.
            if (storedDocState.getBaseOSN() == OSN_UNDEFINED) {
                storedDocState.setBaseOSN(osn);
                synchronized (sync) {
                    if (null != documentDir) {
                        documentDir.set(docRestoreId, storedDocState);
                    }
                }
            }
            return true;
        } catch (OXException e) {
            LOG.warn("RT connection: Exception while creating global backup structure for document", e);
            return false;
        }
    }

    /**
     * Marks the entry inactive instead of removing it, stamping the time and this member's id; a
     * missing entry counts as success.
     */
    @Override
    public boolean deregisterDocument(DocRestoreID docRestoreId) {
        if(docRestoreId == null) {
            LOG.debug("RT connection: DocumentBackupManager called with DocRestoreId set to null, ignore request!");
            return false;
        }

        try {
            DocumentState storedDocState = null;
            synchronized (sync) {
                storedDocState = documentDir.get(docRestoreId);
            }
            if (null == storedDocState) {
                return true;
            }
            storedDocState.setActive(false);
            storedDocState.setTimeStamp(new Date().getTime());
            storedDocState.setUniqueInstanceId(uniqueInstanceID);
            synchronized (sync) {
                if (null != documentDir) {
                    documentDir.set(docRestoreId, storedDocState);
                }
            }
            return true;
        } catch (OXException e) {
            LOG.warn("RT connection: Exception while creating global backup structure for document", e);
            return false;
        }
    }

    /**
     * Deletes the directory entry, then the document's streams and resource references; the stream
     * and resource removals run outside the lock, and they run even when the directory removal
     * failed.
     */
    @Override
    public void removeDocument(DocRestoreID docRestoreId) {
        Validate.notNull(docRestoreId);

        synchronized (sync) {
            try {
                documentDir.remove(docRestoreId);

                Statistics.handleRestoreDocEvent(new RestoreDocEvent(RestoreDocEventType.REMOVED_DOC));
            } catch (OXException e) {
                LOG.warn("RT connection: Exception caught trying to remove timed out hazeclast document structure, docResId=" + docRestoreId, e);
            }
        }
        distributedDocumentStreamManager.removeDocumentStreams(docRestoreId);
        distributedDocumentResourceManager.removeDocResources(docRestoreId);
    }

    // -------------------
    // - OPERATION QUEUE -
    // -------------------

    @Override
    public boolean addOperations(DocRestoreID docRestoreId, MessageChunk actionChunk, int newOSN) throws Exception {

        // Only chunks carrying a non-null actions value are handed to the backup worker; true
        // means the chunk was handed over, not that it is already stored.
        if(null != actionChunk && actionChunk.getOperations().hasAndNotNull("actions")) {
        	backupWriter.appendOperations(docRestoreId, actionChunk, newOSN);
        	return true;
        }
        return false;
    }

    // ------------------
    // - RESOURCE QUEUE -
    // ------------------

    @Override
    public boolean addResource(DocRestoreID docRestoreId, Resource resource) {
        // A resource for a document with no directory entry, or whose lookup failed, is skipped
        // and still reported as true; otherwise the result comes from the resource manager.
        Validate.notNull(docRestoreId);

        boolean result = true;
        DocumentState storedDocState = null;
        synchronized (sync) {
            try {
                storedDocState = documentDir.get(docRestoreId);
            } catch (OXException e) {
                LOG.warn("RT connection: Exception caught trying to retrieve document state from hazeclast document structure, docResId=" + docRestoreId, e);
            }
        }

        if(storedDocState != null) {
            result = distributedDocumentResourceManager.addResourceRef(docRestoreId, resource);
        }
        return result;
    }

    // --------------------
    // - DOC RESOURCE GET -
    // --------------------

    @Override
    public DocumentRestoreData getDocumentRestoreData(DocRestoreID docRestoreId) {
        // Always returns an object: without an entry or a document stream id it keeps its
        // defaults, and stream failures are reported through its error code.
        Validate.notNull(docRestoreId);

        DocumentRestoreData docResourceData = new DocumentRestoreData();

        try {
            DocumentState storedDocState = null;
            synchronized (sync) {
                storedDocState = documentDir.get(docRestoreId);
            }
            if (null != storedDocState) {

                final String managedDocFileId = storedDocState.getManagedDocFileId();
                final String managedOpsFileId = storedDocState.getManagedOpsFileId();
                final Set<String> docResources = distributedDocumentResourceManager.getDocResources(docRestoreId);

                docResourceData.setBaseOSN(storedDocState.getBaseOSN());
                docResourceData.setBaseVersion(storedDocState.getBaseVersion());
                docResourceData.setOSN(storedDocState.getCurrentOSN());
                docResourceData.setFileName(storedDocState.getFileName());
                docResourceData.setMimeType(storedDocState.getMimeType());

                // Resources and operations are gathered only when a base document stream id
                // exists.
                if (StringUtils.isNotEmpty(managedDocFileId)) {
                    InputStream docInputStream = distributedDocumentStreamManager.getStream(managedDocFileId);
                    if (null != docInputStream) {
                        docResourceData.setInputStream(docInputStream);
                    } else {
                        LOG.warn("RT connection: couldn't retrieve backup document stream from managed file: " + managedDocFileId);
                        docResourceData.setErrorCode(ErrorCode.BACKUPDOCUMENT_BASEDOCSTREAM_NOT_FOUND);
                    }

                    // A fresh ResourceManager per call holds Resource objects built from each
                    // stored id, so the result does not share the field's manager.
                    ResourceManager resManager = new ResourceManager();
                    if (null != docResources && docResources.size() > 0) {
                        for (String managedResId : docResources) {
                            Resource managedResource = resourceManager.createManagedResource(managedResId);
                            resManager.addResource(managedResource);
                        }
                    }
                    docResourceData.setResourceManager(resManager);

                    if (StringUtils.isNotEmpty(managedOpsFileId)) {
                        InputStream opsInputStream = null;
                        try {
                            opsInputStream = distributedDocumentStreamManager.getStream(managedOpsFileId);
                            if (null != opsInputStream) {

                                // The operations stream holds one JSON array per line, as
                                // storePendingOperationsToDocumentState writes it, and each
                                // element's operations array is appended in order. Example: lines
                                // [{operations:[a,b]}] and [{operations:[c]}] give [a,b,c].
                                JSONArray operationsArray = new JSONArray();
                                BufferedReader in = new BufferedReader(new InputStreamReader(opsInputStream, "UTF-8"));
                                String line = "";
                                while ((line = in.readLine()) != null) {
                                    try {
                                        JSONTokener tokener = new JSONTokener(line);
                                        JSONArray array = new JSONArray(tokener);
                                        for(int i = 0; i < array.length(); i++) {
                                            JSONObject opsObject = array.getJSONObject(i);
                                            if(null != opsObject) {
                                                final JSONArray operations = opsObject.getJSONArray("operations");
                                                if(null != operations) {
                                                    JSONHelper.appendArray(operationsArray, operations );
                                                }
                                            }
                                        }
                                    } catch(JSONException e) {
                                        // A line that fails to parse, or an element without an
                                        // operations array, loses only the rest of that line;
                                        // later lines are still read.
                                        LOG.warn("RT connection: Exception caught while trying to parse JSON operation from backup data", e);
                                    }
                                }
                                docResourceData.setOperations(operationsArray);
                            } else {
                                LOG.warn("RT connection: couldn't retrieve backup operations stream from managed file: " + managedOpsFileId);
                                docResourceData.setErrorCode(ErrorCode.BACKUPDOCUMENT_BASEDOCSTREAM_NOT_FOUND);
                            }
                        } catch (Exception e) {
                            // Any read failure sets the same error code that is used for a missing
                            // operations stream.
                            LOG.warn("RT connection: Exception caught while trying to read operations JSON from backup data", e);
                            docResourceData.setErrorCode(ErrorCode.BACKUPDOCUMENT_BASEDOCSTREAM_NOT_FOUND);
                        } finally {
                            IOUtils.closeQuietly(opsInputStream);
                        }
                    }
                } else {
                    LOG.warn("RT connection: couldn't find backup managed file id for document: " + docRestoreId);
                }
            } else {
                LOG.warn("RT connection: couldn't find global document state for document: " + docRestoreId);
            }
        } catch (OXException e) {
            LOG.warn("RT connection: Exception while retrieving global backup structure for document", e);
        }
        return docResourceData;
    }

    /**
     * Appends one chunk's actions array to the document's operations stream and sets the current
     * OSN, storing the whole stream under a new id each time. Returns false for a missing actions
     * array, a missing entry, a stream failure or a directory error.
     */
    @Override
    public boolean storePendingOperationsToDocumentState(DocRestoreID docRestoreId, MessageChunk operations, int newOSN) {

        boolean result = false;
        JSONArray allActions = null;
        try
        {
            allActions = operations.getOperations().getJSONArray("actions");
        }
        catch(JSONException e) {
            return false;
        }

        // The state is read, changed and written back under one lock, so that a register or
        // deregister of the document meanwhile is not undone by writing back an older state.
        synchronized (sync) {
            DocumentState storedDocState = null;
            try {
                storedDocState = documentDir.get(docRestoreId);
            } catch (OXException e) {
                LOG.warn("RT connection: Exception caught while trying to retrieve document data from Hazelcast", e);
            }

            if(null != storedDocState) {

                // The new OSN is set first but is stored only if the stream update below succeeds
                // and the state is written back.
                storedDocState.setCurrentOSN(newOSN);

                String managedOpsFileId = storedDocState.getManagedOpsFileId();
                // The first chunk becomes the stream's only line, with no line break.
                if(null == managedOpsFileId) {
                    final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    try {
                        outStream.write(allActions.toString().getBytes(Charset.forName("UTF-8")));

                        // Closing a ByteArrayOutputStream has no effect, so toByteArray still
                        // returns the written bytes.
                        IOUtils.closeQuietly(outStream);

                        byte[] newOpsFile = outStream.toByteArray();
                        managedOpsFileId = distributedDocumentStreamManager.addOperationStream(docRestoreId, newOpsFile);
                        storedDocState.setManagedOpsFileId(managedOpsFileId);
                    } catch (Exception e) {
                        LOG.warn("RT connection: Couldn't create document operation stream", e);
                        return false;
                    } finally {
                        IOUtils.closeQuietly(outStream);
                    }
                } else {
                    // Later chunks copy the old stream, add a line separator and the new actions,
                    // then store the whole result as a new operation stream that restore reads
                    // back line by line.
                    final InputStream opsStream = distributedDocumentStreamManager.getStream(managedOpsFileId);
                    if (null != opsStream) {
                        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        PrintStream writer = new PrintStream(outStream);
                        try {
                            IOUtils.copy(opsStream, outStream);
                            // println writes through the PrintStream straight into outStream after
                            // the copied bytes, so the separator lands between the old and the new
                            // content.
                            writer.println();
                            outStream.write(allActions.toString().getBytes(Charset.forName("UTF-8")));

                            IOUtils.closeQuietly(outStream);

                            byte[] newOpsFile = outStream.toByteArray();
                            managedOpsFileId = distributedDocumentStreamManager.addOperationStream(docRestoreId, newOpsFile);
                            storedDocState.setManagedOpsFileId(managedOpsFileId);
                        } catch (Exception e) {
                            LOG.warn("RT connection: Couldn't update document operation stream", e);
                            return false;
                        } finally {
                            IOUtils.closeQuietly(outStream);
                            IOUtils.closeQuietly(opsStream);
                        }
                    } else {
                        LOG.warn("RT connection: couldn't retrieve backup operations stream from managed file: " + managedOpsFileId);
                        return false;
                    }
                }
                // result becomes true only when the updated state is written back.
                if(null != documentDir) {
                    try {
                        documentDir.set(docRestoreId, storedDocState);
                        result = true;
                    } catch (OXException e) {
                        LOG.warn("RT connection: Exception caught while trying to set updated document data to Hazelcast", e);
                    }
                }
                return result;
            }

            return false;
        }
    }

    /**
     * True only when a directory entry exists and the stream manager also knows the document; any
     * exception yields false.
     */
    @Override
    public boolean knowsDocument(DocRestoreID docResId) {
        boolean result = false;
        try {
            DocumentState storedDocState = null;
            synchronized (sync) {
                storedDocState = documentDir.get(docResId);
            }
            if(null != storedDocState) {
                result = distributedDocumentStreamManager.knowsDocument(docResId);
            }
        } catch(Exception e) {
            LOG.warn("RT connection: Exception caught while trying to determine document status", e);
        }
        return result;
    }

    /**
     * Built from the stream manager's collections rather than the directory, so it lists documents
     * that have stored streams; the HashSet drops repeated ids.
     */
    @Override
    public Set<DocRestoreID> getDocuments() {
        Set<IStreamIDCollection> docCollection = distributedDocumentStreamManager.getStreamIDCollectionCollection();

        Set<DocRestoreID> docResCollection = new HashSet<DocRestoreID>();
        if(null != docCollection) {
            for(IStreamIDCollection collection : docCollection) {
                DocRestoreID id = collection.getUniqueCollectionID();
                docResCollection.add(id);
            }
        }
        return docResCollection;
    }

    @Override
    public String getUniqueInstanceID() {
        return uniqueInstanceID;
    }

    // ------------
    // - DISPOSE  -
    // ------------

    private void dispose() {
        // Runs under the lock so that no guarded directory call overlaps the clearing of fields;
        // the worker and cleanup task are disposed before the distributed managers, and a
        // Throwable goes to ExceptionUtils.handleThrowable and is logged.
        synchronized (sync) {
            try {
                resourceManager = null;
                backupWriter.dispose();
                cleanupTask.dispose();

                documentDir = null;
                distributedDocumentResourceManager.dispose();
                distributedDocumentStreamManager.dispose();
            } catch(Throwable e) {
                ExceptionUtils.handleThrowable(e);
                LOG.warn("RT connection: Exception caught while reset members for dispose", e);
            }
        }
    }
}
