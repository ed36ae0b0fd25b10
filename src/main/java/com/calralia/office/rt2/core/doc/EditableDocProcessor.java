/*
 * Serves the messages of one open document; every handler is synchronized on the processor, so the
 * client map, operation lists, OSN and editor change under one lock. Requests pass through
 * enqueueMessage, which dispatches by message type, and handlers answer through impl_respond and
 * inform the other opened clients through impl_broadcast. The operations array keeps everything
 * since load, while pendingOperations keeps only what the next save must write. save is also the
 * IBackgroundSavable entry point, and the volatile save fields let a background saver read them
 * without the lock.
 */
package com.calralia.office.rt2.core.doc;

import com.calralia.office.document.ChunkableDocLoader;
import com.calralia.office.document.DocFileHelper;
import com.calralia.office.document.ImExportHelper;
import com.calralia.office.document.OXDocument;
import com.calralia.office.filter.api.IExporter;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.message.OperationHelper;
import com.calralia.office.rt2.core.config.RT2ConfigService;
import com.calralia.office.rt2.core.exception.RT2TypedException;
import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.RT2MessageFactory;
import com.calralia.office.rt2.protocol.RT2MessageGetSet;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2MessageType;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.doc.ApplicationType;
import com.calralia.office.tools.doc.DocumentFormat;
import com.calralia.office.tools.doc.Sync;
import com.calralia.office.tools.files.StorageHelper;
import com.calralia.office.tools.user.UserData;
import com.calralia.session.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A document open for editing on this node and its clients. The first client that opens it
 * loads it through the importer and gets the edit rights; further clients get the operations of
 * the loaded document and all applied since. Operations of the editor must continue the
 * document's operation state number (OSN); they are queued until the next save and sent to the
 * other clients. A save writes the document with the queued operations as the file's next
 * version. The processor is disposed when its last client leaves.
 */
public abstract class EditableDocProcessor extends RT2DocProcessor implements IBackgroundSavable {

    private static final Logger log = LoggerFactory.getLogger(EditableDocProcessor.class);

    private static final String KEY_OPERATIONS = "operations";
    private static final String KEY_OSN = "osn";
    /**
     * opl is an operation's length in OSN steps; impl_applyOperations treats a missing opl as 1.
     */
    private static final String KEY_OPL = "opl";
    private static final String KEY_EDITOR = "editor";
    private static final String KEY_CLIENTS = "clients";

    /**
     * A client of the document: its data, whether it opened the document, and since when it is
     * unavailable (0: online).
     */
    private static class ClientState {
        final UserData userData;
        boolean opened = false;
        long unavailableSince = 0;

        ClientState(UserData userData) {
            this.userData = userData;
        }
    }

    private final ApplicationType appType;

    /**
     * Keyed by client uid and insertion-ordered, so client lists in responses and broadcasts
     * follow join order.
     */
    private final Map<String, ClientState> clients = new LinkedHashMap<>();

    /**
     * Null until the first successful open; onOpenDoc picks the first or an additional open by it,
     * and save does nothing while it is null.
     */
    private OXDocument oxDocument = null;
    private Session docSession = null;
    private DocumentFormat docFormat = null;
    private String folderId = null;
    private String fileId = null;
    /**
     * The version and OSN of the last load or save; created on the first open, and every handler
     * that reads it first requires an opened client, which requires a loaded document.
     */
    private Sync sync = null;

    /** the operations of the loaded document and all applied since, answered to each opening client */
    private final JSONArray operations = new JSONArray();
    /** the operations applied since the last save */
    private final List<JSONObject> pendingOperations = new ArrayList<>();
    /**
     * -1 before the first open; afterwards it is the OSN that the next applied operation must
     * carry.
     */
    private int osn = -1;
    /**
     * Uid of the one client holding edit rights, or null when none does.
     */
    private String editor = null;

    /**
     * Volatile so that background saving can read these without taking the processor lock.
     */
    private volatile boolean saveInProgress = false;
    private volatile ErrorCode lastSaveErrorCode = ErrorCode.NO_ERROR;
    private volatile long lastSaveTimeStamp = System.currentTimeMillis();
    private volatile boolean processed = false;

    @Autowired
    private RT2ConfigService rt2ConfigService;

    @Autowired
    private RT2DocProcessorManager docProcessorManager;

    public EditableDocProcessor(ApplicationType appType) throws Exception {
        this.appType = appType;
    }

    // - RT2DocProcessor -------------------------------------------------------

    @Override
    public synchronized boolean enqueueMessage(RT2Message message) throws Exception {
        // Every incoming request is logged before dispatch, including types that are not handled.
        rt2MessageLoggerService.add(getDocUID(), RT2DocProcessorLogInfo.Direction.FROM_CLIENT, "EditableDocProcessor::enqueueMessage", message);
        switch (message.getType()) {
            case REQUEST_JOIN:
                return onJoin(message);
            case REQUEST_OPEN_DOC:
                return onOpenDoc(message);
            case REQUEST_APPLY_OPS:
                return onApplyOperations(message);
            case REQUEST_SAVE_DOC:
                return onSaveDoc(message);
            case REQUEST_SYNC:
                return onSync(message);
            case REQUEST_SYNC_STABLE:
                return onSyncStable(message);
            case REQUEST_EDITRIGHTS:
                return onEditRights(message);
            case REQUEST_CLOSE_DOC:
                return onCloseDoc(message);
            case REQUEST_LEAVE:
                return onLeave(message);
            case REQUEST_CLOSE_AND_LEAVE:
                return onCloseAndLeave(message);
            case REQUEST_UNAVAILABILITY:
                return onUnavailable(message);
            case REQUEST_EMERGENCY_LEAVE:
                return onEmergencyLeave(message);
            // Unhandled types return false and get no response.
            default:
                return false;
        }
    }

    @Override
    public synchronized boolean onJoin(RT2Message message) throws Exception {
        final String clientUid = impl_getClientUid(message);
        final String sessionId = message.getSessionID().getValue();
        // A join with an unknown session is refused.
        if (sessionService.getSession(sessionId) == null) {
            // a processor made for this join alone goes again
            impl_disposeIfUnused();
            throw new RT2TypedException(ErrorCode.GENERAL_ARGUMENTS_ERROR, null);
        }
        // A repeated join keeps the existing state, so opened and unavailable flags survive. The
        // folder and file ids come from the loaded document and are null when the join comes
        // before the first open.
        if (!clients.containsKey(clientUid)) {
            clients.put(clientUid, new ClientState(new UserData(folderId, fileId, sessionId, clientUid)));
        }
        impl_respond(message, RT2MessageType.RESPONSE_JOIN, impl_clientsBody());
        return true;
    }

    @Override
    public synchronized boolean onOpenDoc(RT2Message message) throws Exception {
        // Throws unless the client joined; whether a document is already loaded decides between
        // first and additional open.
        impl_getJoinedClient(message);
        return (oxDocument == null) ? onFirstOpenDoc(message) : onAdditionalOpenDoc(message);
    }

    @Override
    public synchronized boolean onFirstOpenDoc(RT2Message message) throws Exception {
        final ClientState client = impl_getJoinedClient(message);
        final Session session = sessionService.getSession(client.userData.getSessionId());
        final String reqFolderId = message.getFolderID().getValue();
        final String reqFileId = message.getFileID().getValue();
        // Folder and file come from this request only; later opens ignore those they carry.
        if ((session == null) || (reqFolderId == null) || (reqFileId == null)) {
            throw new RT2TypedException(ErrorCode.GENERAL_ARGUMENTS_ERROR, null);
        }
        // A fresh document object is loaded from storage; on error nothing has been stored yet, so
        // the processor stays unloaded and a later open tries again.
        final OXDocument loaded = impl_loadDocument(session, reqFolderId, reqFileId);
        if (loaded.getLastError().isError()) {
            throw new RT2TypedException(loaded.getLastError(), null);
        }
        final DocumentFormat format = DocFileHelper.getDocumentFormat(loaded.getMetaData().getFileName());
        final IImporter importer = ImExportHelper.getImporterService(null, format);
        if (importer == null) {
            throw new RT2TypedException(ErrorCode.LOADDOCUMENT_NO_FILTER_FOR_DOCUMENT_ERROR, null);
        }
        // The global, active and remaining operations are appended in that order into ops, which
        // is then read under the operations key.
        final ChunkableDocLoader loader = new ChunkableDocLoader(loaded, importer, new JSONObject());
        final JSONObject ops = new JSONObject();
        try {
            loader.prepareLoad();
            OperationHelper.appendJSON(ops, loader.getGlobalOperations());
            OperationHelper.appendJSON(ops, loader.getActiveOperations());
            OperationHelper.appendJSON(ops, loader.getRemainingOperations());
        } catch (Exception e) {
            log.warn("RT2: document {} could not be imported", reqFileId, e);
            throw new RT2TypedException(ErrorCode.LOADDOCUMENT_CANNOT_RETRIEVE_OPERATIONS_ERROR, null);
        }
        final JSONArray loadedOps = ops.getJSONArray(KEY_OPERATIONS);
        // the client counts the state from the last operation: its osn plus its length (opl)
        osn = (loaded.getUniqueDocumentId() >= 0) ? loaded.getUniqueDocumentId() : loadedOps.length();
        if (loadedOps.length() > 0) {
            final JSONObject lastOp = loadedOps.getJSONObject(loadedOps.length() - 1);
            // Only the last operation is stamped: with OSN 40 it gets osn 39 and opl 1, and the
            // client's 39 + 1 lands on 40.
            lastOp.put(KEY_OSN, osn - 1);
            lastOp.put(KEY_OPL, 1);
        }
        // Document state is only stored once the import has succeeded.
        oxDocument = loaded;
        docSession = session;
        docFormat = format;
        folderId = reqFolderId;
        fileId = reqFileId;
        for (int i = 0; i < loadedOps.length(); i++) {
            operations.put(loadedOps.get(i));
        }
        sync = new Sync(LogFactory.getLog(EditableDocProcessor.class), folderId, fileId);
        sync.setFileName(loaded.getMetaData().getFileName());
        // The sync info starts at the loaded version and the starting OSN.
        sync.updateSyncInfo(loaded.getVersion(), osn);
        m_aProcState.set(ProcessingState.OPEN);
        // The open event carries the byte length of the loaded document buffer.
        documentEventHelper.addOpenEvent(appType, loaded.getDocumentBuffer().length);
        return impl_answerOpen(message, client);
    }

    @Override
    public synchronized boolean onAdditionalOpenDoc(RT2Message message) throws Exception {
        return impl_answerOpen(message, impl_getJoinedClient(message));
    }

    @Override
    public synchronized boolean onApplyOperations(RT2Message message) throws Exception {
        final String clientUid = impl_getOpenedClientUid(message);
        // Only the current editor may apply operations; anyone else gets a hang-up error and no
        // response.
        if (!clientUid.equals(editor)) {
            throw new RT2TypedException(ErrorCode.HANGUP_NO_EDIT_RIGHTS_ERROR, null);
        }
        final JSONArray ops = message.getBody().optJSONArray(KEY_OPERATIONS);
        // Validates the batch in full before appending, so a rejected batch leaves all state
        // unchanged and sends nothing.
        impl_applyOperations(ops);
        final JSONObject body = new JSONObject();
        body.put(KEY_OSN, osn);
        // The editor gets back the new OSN, while the other opened clients get the operations with
        // that OSN.
        impl_respond(message, RT2MessageType.RESPONSE_APPLY_OPS, body);
        final JSONObject update = new JSONObject();
        update.put(KEY_OPERATIONS, ops);
        update.put(KEY_OSN, osn);
        impl_broadcast(RT2MessageType.BROADCAST_UPDATE, update, clientUid);
        return true;
    }

    @Override
    public synchronized boolean onEditRights(RT2Message message) throws Exception {
        final String clientUid = impl_getOpenedClientUid(message);
        // A missing action or any value other than release acquires; acquiring takes the rights
        // from the current editor without asking.
        if ("release".equals(message.getBody().optString("action", "acquire"))) {
            // A release by a client that is not the editor changes nothing but is still answered.
            if (clientUid.equals(editor)) {
                editor = null;
            }
        } else {
            editor = clientUid;
        }
        final JSONObject body = impl_clientsBody();
        body.put(KEY_OSN, osn);
        impl_respond(message, RT2MessageType.RESPONSE_EDITRIGHTS, body);
        // The requester gets the client list with the OSN in its response; the broadcast goes to
        // the other opened clients only.
        impl_broadcast(RT2MessageType.BROADCAST_UPDATE_CLIENTS, impl_clientsBody(), clientUid);
        return true;
    }

    /**
     * Answers the stored state (sync info), the current OSN and the operations applied since the
     * OSN the client names.
     */
    @Override
    public synchronized boolean onSync(RT2Message message) throws Exception {
        impl_getOpenedClientUid(message);
        // Without an osn in the body the current OSN is used, so normally no operations come back.
        final int clientOSN = message.getBody().optInt(KEY_OSN, osn);
        final JSONArray missing = new JSONArray();
        for (JSONObject op : impl_allOperations()) {
            // For a client at 40, operations stamped 40 and 41 are returned; operations without an
            // osn read as -1 and are left out.
            if (op.optInt(KEY_OSN, -1) >= clientOSN) {
                missing.put(op);
            }
        }
        final JSONObject body = new JSONObject();
        body.put(Sync.SYNC_INFO, sync.toJSON());
        body.put(KEY_OSN, osn);
        body.put(KEY_OPERATIONS, missing);
        impl_respond(message, RT2MessageType.RESPONSE_SYNC, body);
        return true;
    }

    /**
     * Answers the stored state only: the version and OSN of the last save.
     */
    @Override
    public synchronized boolean onSyncStable(RT2Message message) throws Exception {
        impl_getOpenedClientUid(message);
        final JSONObject body = new JSONObject();
        body.put(Sync.SYNC_INFO, sync.toJSON());
        impl_respond(message, RT2MessageType.RESPONSE_SYNC_STABLE, body);
        return true;
    }

    @Override
    public synchronized boolean onSaveDoc(RT2Message message) throws Exception {
        impl_getOpenedClientUid(message);
        // Forced, so a new version is written even with no pending operations; a failed save
        // throws before any response is sent.
        save(BackgroundSaveReason.CLIENT_REQUEST, true);
        final JSONObject body = new JSONObject();
        body.put(Sync.SYNC_INFO, sync.toJSON());
        impl_respond(message, RT2MessageType.RESPONSE_SAVE_DOC, body);
        return true;
    }

    @Override
    public synchronized boolean onCloseDoc(RT2Message message) throws Exception {
        // Closing does not remove the client; it can open again without joining.
        impl_close(impl_getOpenedClientUid(message));
        impl_respond(message, RT2MessageType.RESPONSE_CLOSE_DOC, null);
        return true;
    }

    @Override
    public synchronized boolean onLeave(RT2Message message) throws Exception {
        final String clientUid = impl_getClientUid(message);
        // Fails for an unknown client before anything changes. The steps then run in order: close
        // and remove the client, dispose if none are left, and finally respond.
        impl_getJoinedClient(message);
        impl_leave(clientUid);
        impl_disposeIfUnused();
        impl_respond(message, RT2MessageType.RESPONSE_LEAVE, null);
        return true;
    }

    @Override
    public synchronized boolean onCloseAndLeave(RT2Message message) throws Exception {
        final String clientUid = impl_getClientUid(message);
        impl_getJoinedClient(message);
        impl_leave(clientUid);
        impl_disposeIfUnused();
        impl_respond(message, RT2MessageType.RESPONSE_CLOSE_AND_LEAVE, null);
        return true;
    }

    /**
     * The node of the client's proxy reports the client as unavailable for the given time; the
     * other clients are told.
     */
    @Override
    public synchronized boolean onUnavailable(RT2Message message) throws Exception {
        final String clientUid = impl_getClientUid(message);
        final ClientState client = impl_getJoinedClient(message);
        // With a reported 30000 ms at time T, unavailableSince becomes T - 30000; a null or
        // non-positive time marks the client online again (0).
        final Long unavailableTime = message.getUnvailableTime().getValue();
        client.unavailableSince = ((unavailableTime == null) || (unavailableTime <= 0)) ? 0 : System.currentTimeMillis() - unavailableTime;
        impl_respond(message, RT2MessageType.RESPONSE_UNAVAILABILITY, null);
        impl_broadcast(RT2MessageType.BROADCAST_UPDATE_CLIENTS, impl_clientsBody(), clientUid);
        return true;
    }

    /**
     * The client's page went away: the operations of its leave data (if it was the editor and
     * they continue the document) are applied, then it closes and leaves.
     */
    @Override
    public synchronized boolean onEmergencyLeave(RT2Message message) throws Exception {
        final String clientUid = impl_getClientUid(message);
        final ClientState client = impl_getJoinedClient(message);
        final JSONObject leaveData = message.getBody().optJSONObject("leaveData");
        final JSONArray ops = (leaveData == null) ? null : leaveData.optJSONArray(KEY_OPERATIONS);
        // Leave data is applied only for an opened editor with a non-empty operation list.
        if (client.opened && clientUid.equals(editor) && (ops != null) && (ops.length() > 0)) {
            try {
                impl_applyOperations(ops);
                final JSONObject update = new JSONObject();
                update.put(KEY_OPERATIONS, ops);
                update.put(KEY_OSN, osn);
                impl_broadcast(RT2MessageType.BROADCAST_UPDATE, update, clientUid);
            } catch (RT2TypedException e) {
                log.info("RT2: operations of the emergency leave of client {} dropped: {}", clientUid, e.getError());
            }
        }
        impl_leave(clientUid);
        impl_disposeIfUnused();
        impl_respond(message, RT2MessageType.RESPONSE_EMERGENCY_LEAVE, null);
        return true;
    }

    @Override
    public synchronized List<DocProcessorClientInfo> getClientsInfo() {
        // One entry per joined client in join order, with the editor flag taken from the current
        // editor.
        return clients.entrySet().stream()
            .map(e -> new DocProcessorClientInfo(e.getKey(), e.getValue().opened, e.getKey().equals(editor), e.getValue().unavailableSince))
            .collect(Collectors.toList());
    }

    /**
     * Keeps only the given clients (those still known elsewhere); the processor is disposed when
     * none is left.
     */
    @Override
    public synchronized void updateClientsInfo(Collection<RT2CliendUidType> clientUids) {
        final Set<String> alive = clientUids.stream().map(RT2CliendUidType::getValue).collect(Collectors.toSet());
        // Iterates over a copy of the keys because impl_leave removes from the map.
        for (String clientUid : new ArrayList<>(clients.keySet())) {
            if (!alive.contains(clientUid)) {
                impl_leave(clientUid);
            }
        }
        impl_disposeIfUnused();
    }

    @Override
    public synchronized List<UserData> getUserDatasCloned() {
        // Builds new UserData objects from the stored fields, so callers do not share the
        // processor's instances.
        return clients.values().stream()
            .map(c -> new UserData(c.userData.getFolderId(), c.userData.getFileId(), c.userData.getSessionId(), c.userData.getClientUid()))
            .collect(Collectors.toList());
    }

    @Override
    public synchronized int getPendingOperationsCount() {
        return pendingOperations.size();
    }

    // - IBackgroundSavable ----------------------------------------------------

    @Override
    public synchronized boolean isModified() {
        // Modified means there are operations not yet written by a save.
        return !pendingOperations.isEmpty();
    }

    @Override
    public boolean isSaveInProgress() {
        return saveInProgress;
    }

    @Override
    public ErrorCode getLastSaveErrorCode() {
        return lastSaveErrorCode;
    }

    @Override
    public long getLastSaveTimeStamp() {
        return lastSaveTimeStamp;
    }

    @Override
    public boolean isOTEnabled() {
        // Looked up in the configuration on each call, using the processor's document type
        // identifier.
        return rt2ConfigService.isOTEnabled(getDocTypeIdentifier());
    }

    /**
     * Writes the document with the pending operations through the exporter as the file's next
     * version, reloads that version as the base of the next save and empties the queue. Nothing is
     * written for a document without pending operations unless forced; DELETE_PENDING_OPERATIONS
     * drops them unsaved. A failed save keeps the queue and throws with its error code, which
     * stays the last save error until a save succeeds.
     */
    @Override
    public synchronized void save(BackgroundSaveReason reason, boolean force) throws Exception {
        if (reason == BackgroundSaveReason.DELETE_PENDING_OPERATIONS) {
            // Drops the queue without writing; the operations array and OSN stay as they are.
            pendingOperations.clear();
            return;
        }
        // Nothing to do before a document is loaded, or when the queue is empty and the save is
        // not forced.
        if ((oxDocument == null) || (pendingOperations.isEmpty() && !force)) {
            return;
        }
        // Reset in the finally block, so the flag clears on failure as well.
        saveInProgress = true;
        try {
            final IExporter exporter = ImExportHelper.getExporterService(null, docFormat);
            // Stores the current OSN in the document so that a later load starts counting from it
            // (see onFirstOpenDoc).
            oxDocument.setUniqueDocumentId(osn);
            final OXDocument.SaveResult result = oxDocument.save(exporter, new ResourceManager(), new JSONArray(pendingOperations), false, false, false, false);
            // On failure the queue is kept and the error is recorded; it is thrown, and the
            // finally block still runs.
            if (result.errorCode.isError()) {
                lastSaveErrorCode = result.errorCode;
                throw new RT2TypedException(result.errorCode, null);
            }
            // A failed reload keeps the previous document object; the queue is still emptied.
            final OXDocument saved = impl_loadDocument(docSession, folderId, fileId);
            if (saved.getLastError().isNoError()) {
                oxDocument = saved;
            }
            pendingOperations.clear();
            lastSaveErrorCode = ErrorCode.NO_ERROR;
            lastSaveTimeStamp = System.currentTimeMillis();
            // After a save, sync and save answers report the saved version and the current OSN.
            sync.updateSyncInfo(result.version, osn);
            documentEventHelper.addSaveEvent(appType, reason);
            log.debug("RT2: document {} saved ({}) as version {}", getDocUID(), reason, result.version);
        } finally {
            saveInProgress = false;
        }
    }

    @Override
    public void setProcessedState(boolean processed) {
        // Only stored here.
        this.processed = processed;
    }

    @Override
    public Object getUniqueID() {
        return getDocUID().getValue();
    }

    // - Implementation --------------------------------------------------------

    private OXDocument impl_loadDocument(Session session, String folder, String file) {
        // Each call builds a new document object that reads the file from storage.
        return new OXDocument(session, null, folder, file, new DocFileHelper(null), false, new ResourceManager(), new StorageHelper(null, session, folder), false, null);
    }

    /**
     * Returns a list copy of the references in the operations array.
     */
    private List<JSONObject> impl_allOperations() {
        final List<JSONObject> res = new ArrayList<>();
        for (int i = 0; i < operations.length(); i++) {
            res.add(operations.getJSONObject(i));
        }
        return res;
    }

    /**
     * Each operation must start at the state the one before it left (osn, plus its length opl,
     * 1 when missing); the first continues the document's OSN.
     */
    private void impl_applyOperations(JSONArray ops) throws RT2TypedException {
        if ((ops == null) || (ops.length() == 0)) {
            throw new RT2TypedException(ErrorCode.GENERAL_ARGUMENTS_ERROR, null);
        }
        // With osn 40 and the ops {osn 40} and {osn 41, opl 2}, the expected OSN goes 40, 41, then
        // 43, and the document's OSN becomes 43.
        int expectedOSN = osn;
        for (int i = 0; i < ops.length(); i++) {
            final JSONObject op = ops.optJSONObject(i);
            // A non-object entry or a wrong osn rejects the whole batch.
            if ((op == null) || (op.optInt(KEY_OSN, -1) != expectedOSN)) {
                throw new RT2TypedException(ErrorCode.HANGUP_INVALID_OSN_DETECTED_ERROR, null);
            }
            expectedOSN += op.optInt(KEY_OPL, 1);
        }
        // Appending starts only after every operation has passed, so a batch is applied entirely
        // or not at all.
        for (int i = 0; i < ops.length(); i++) {
            operations.put(ops.getJSONObject(i));
            pendingOperations.add(ops.getJSONObject(i));
        }
        osn = expectedOSN;
    }

    private boolean impl_answerOpen(RT2Message message, ClientState client) throws Exception {
        client.opened = true;
        // The first client to open while nobody holds edit rights becomes the editor.
        if (editor == null) {
            editor = client.userData.getClientUid();
        }
        final JSONObject body = impl_clientsBody();
        // Sends a copy made through the string form, so the response body does not share the
        // stored array.
        body.put(KEY_OPERATIONS, new JSONArray(operations.toString()));
        body.put(KEY_OSN, osn);
        body.put(Sync.SYNC_INFO, sync.toJSON());
        impl_respond(message, RT2MessageType.RESPONSE_OPEN_DOC, body);
        // The opener gets everything in its response; the others are only told about the changed
        // client list.
        impl_broadcast(RT2MessageType.BROADCAST_UPDATE_CLIENTS, impl_clientsBody(), client.userData.getClientUid());
        return true;
    }

    private void impl_close(String clientUid) {
        final ClientState client = clients.get(clientUid);
        // Nothing happens for a client that is unknown or not opened, which makes close
        // idempotent.
        if ((client == null) || !client.opened) {
            return;
        }
        client.opened = false;
        // The editor gives up its rights by closing.
        if (clientUid.equals(editor)) {
            editor = null;
        }
        documentEventHelper.addCloseEvent(appType);
        // When the last opened client closes with pending operations, the document is saved; a
        // failure is logged so that closing completes.
        if (clients.values().stream().noneMatch(c -> c.opened) && isModified()) {
            try {
                save(BackgroundSaveReason.CLOSE, false);
            } catch (Exception e) {
                log.error("RT2: document {} could not be saved when its last client closed it", getDocUID(), e);
            }
        }
        impl_broadcast(RT2MessageType.BROADCAST_UPDATE_CLIENTS, impl_clientsBody(), clientUid);
    }

    /**
     * A client that leaves closes the document first.
     */
    private void impl_leave(String clientUid) {
        impl_close(clientUid);
        // The broadcast goes out only when the client was actually removed.
        if (clients.remove(clientUid) != null) {
            impl_broadcast(RT2MessageType.BROADCAST_UPDATE_CLIENTS, impl_clientsBody(), clientUid);
        }
    }

    private void impl_disposeIfUnused() {
        // The disposed flag is set before dispose runs, and the isDisposed check prevents a second
        // disposal.
        if (clients.isEmpty() && !isDisposed()) {
            rt2MessageLoggerService.add(getDocUID(), RT2DocProcessorLogInfo.Direction.DISPOSED, "EditableDocProcessor::dispose", null);
            setDisposed();
            dispose();
        }
    }

    private JSONObject impl_clientsBody() {
        final JSONObject body = new JSONObject();
        // A missing editor is sent as JSON null, not as an absent key.
        body.put(KEY_EDITOR, (editor == null) ? JSONObject.NULL : editor);
        body.put(KEY_CLIENTS, new JSONArray(getClientsInfo().stream().map(DocProcessorClientInfo::toJSON).collect(Collectors.toList())));
        return body;
    }

    private void impl_respond(RT2Message request, RT2MessageType responseType, JSONObject body) {
        final RT2Message response = RT2MessageFactory.createResponseFromMessage(request, responseType);
        response.setBody((body == null) ? new JSONObject() : body);
        // A response goes only to the client that sent the request.
        RT2MessageGetSet.setRecipients(response, Collections.singletonList(impl_getClientUid(request)));
        docProcessorManager.sendResponse(response);
    }

    /**
     * Sends to every client that opened the document, except the given one.
     */
    private void impl_broadcast(RT2MessageType type, JSONObject body, String exceptClientUid) {
        final List<String> recipients = clients.entrySet().stream()
            .filter(e -> e.getValue().opened && !e.getKey().equals(exceptClientUid))
            .map(Map.Entry::getKey).collect(Collectors.toList());
        // Nothing is sent when no other opened client is left.
        if (recipients.isEmpty()) {
            return;
        }
        final RT2Message broadcast = RT2MessageFactory.newBroadcastMessage(type, getDocUID());
        broadcast.setBody(body);
        RT2MessageGetSet.setRecipients(broadcast, recipients);
        docProcessorManager.sendResponse(broadcast);
    }

    private static String impl_getClientUid(RT2Message message) {
        return message.getClientUID().getValue();
    }

    private ClientState impl_getJoinedClient(RT2Message message) throws RT2TypedException {
        final String clientUid = impl_getClientUid(message);
        // A missing client uid counts as not joined.
        final ClientState client = (clientUid == null) ? null : clients.get(clientUid);
        if (client == null) {
            throw new RT2TypedException(ErrorCode.GENERAL_ARGUMENTS_ERROR, null);
        }
        return client;
    }

    private String impl_getOpenedClientUid(RT2Message message) throws RT2TypedException {
        final ClientState client = impl_getJoinedClient(message);
        // Handlers that need the document loaded reject joined clients that have not opened it.
        if (!client.opened) {
            throw new RT2TypedException(ErrorCode.GENERAL_ARGUMENTS_ERROR, null);
        }
        return client.userData.getClientUid();
    }
}
