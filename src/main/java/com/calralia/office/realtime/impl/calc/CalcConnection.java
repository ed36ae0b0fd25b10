/*
 * Serves one spreadsheet's realtime connection in two phases. getWelcomeMessage answers a joining
 * member at once and then queues impl_loadRemainingSheets on the shared AsyncLoadRequestQueue.
 * That queued load relays the rest of the document and fixes the operation base of the engine
 * document. Applied chunks, clipboard requests and disposal all reach the engine through
 * impl_callEngine while holding the monitor of m_appliedOperations, so the base operations, the
 * applied operations and the engine handle change together. The engine document is created lazily,
 * and it is rebuilt by replaying both operation arrays whenever the engine reports E_DOCUMENT_LOST
 * or no handle exists.
 */
package com.calralia.office.realtime.impl.calc;

import com.calralia.exception.ExceptionUtils;
import com.calralia.exception.OXException;
import com.calralia.log.LogFactory;
import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.document.ChunkableDocLoader;
import com.calralia.office.document.ImExportHelper;
import com.calralia.office.document.OXDocument;
import com.calralia.office.filter.api.FilterException;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.filter.core.FilterExceptionToErrorCode;
import com.calralia.office.message.MessageHelper;
import com.calralia.office.message.OperationHelper;
import com.calralia.office.realtime.doc.DocumentEventHelper;
import com.calralia.office.realtime.impl.Connection;
import com.calralia.office.realtime.impl.ConnectionStatus;
import com.calralia.office.realtime.impl.DocumentConnection;
import com.calralia.office.realtime.tools.MessageData;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.doc.OXDocumentException;
import com.calralia.office.tools.json.JSONHelper;
import com.calralia.office.tools.message.MessageChunk;
import com.calralia.office.tools.user.UserData;
import com.calralia.realtime.packet.ID;
import com.calralia.realtime.packet.Message;
import com.calralia.realtime.packet.Stanza;
import com.calralia.realtime.payload.PayloadElement;
import com.calralia.realtime.payload.PayloadTree;
import com.calralia.realtime.payload.PayloadTreeNode;
import com.calralia.realtime.util.ActionHandler;
import com.calralia.realtime.util.ElementPath;
import com.calralia.server.ServiceLookup;
import com.calralia.tools.session.ServerSession;

import org.apache.commons.logging.Log;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The realtime connection of a spreadsheet document. A joining client gets the global operations and those of the
 * active sheet as welcome message; the load queue then sends it the remaining sheets (an "update" with
 * finalLoadUpdate). One calc-engine document per open spreadsheet, made from the document's operations when it is
 * loaded first, gets each applied operation chunk; its calculated cells go to the clients as "calcResult" of the
 * updates. The engine answers the clipboard requests "query" (copy of a cell range) and "paste", and its document is
 * destroyed with the connection.
 */
public class CalcConnection extends DocumentConnection {

    private static final Log LOG = LogFactory.getLog(CalcConnection.class);
    private static final ActionHandler m_handler = new ActionHandler(CalcConnection.class);
    /**
     * Key of the calculated cells in three places: the queued load's update to its client, the
     * update relayed to the other clients, and the editor's acknowledgement.
     */
    private static final String CALC_RESULT = "calcResult";

    /** the calc engine of the configured mode, shared by the spreadsheet connections */
    private static ICalcEngineClient m_calcEngine = null;

    /**
     * Passed in by the creator; its single worker thread runs impl_loadRemainingSheets, so that
     * work happens off the thread answering the welcome request.
     */
    private final AsyncLoadRequestQueue m_requestQueue;

    /** its monitor guards the engine document: the document's operations when loaded, those applied since, the handle */
    private final JSONArray m_appliedOperations = new JSONArray();
    /**
     * Stays null until the first queued load that read at least one operation. While it is null,
     * impl_calculate only records operations, and clipboard requests answer E_DOCUMENT_LOST.
     */
    private JSONArray m_documentOperations = null;
    /**
     * Handle from engine.createDocument; null before the first engine call that needs it and again
     * after onDispose destroys it.
     */
    private String m_engineDocument = null;

    /**
     * One engine action on a document handle. impl_callEngine may invoke the same call twice, once
     * before and once after recreating a lost document, so a call must tolerate a retry;
     * impl_calculate clears its result buffer for that reason.
     */
    private interface EngineCall {
        ECalcEngineError call(ICalcEngineClient engine, String document) throws Exception;
    }

    /**
     * The service lookup argument is not used, and null is passed to the superclass in its place.
     */
    public CalcConnection(ServiceLookup servicesDEPRECATED, ID id, AsyncLoadRequestQueue requestQueue, String componentID) {
        super(null, id, m_handler, componentID);
        m_requestQueue = requestQueue;
    }

    /**
     * Sends the joining client the global operations and those of the active sheet, then queues the load of the
     * remaining sheets, so that they follow it. Answers only an error message itself.
     */
    @Override
    public Stanza getWelcomeMessage(ID onBehalfOf) {
        // Membership is checked first: a null or non-member requester only records an open-error
        // event and gets no answer at all.
        final UserData userData = getUserData(onBehalfOf);
        if ((null == onBehalfOf) || !isMember(onBehalfOf) || (null == userData)) {
            DocumentEventHelper.addOpenErrorEvent(getFileHelper());
            LOG.debug("RT connection: Didn't send [welcome message] since the requester was no member: " + onBehalfOf);
            return null;
        }
        final ServerSession serverSession = MessageHelper.getServerSession(null, null, userData, onBehalfOf);
        // Error answers from here on go through impl_handleError4Welcome with the user's folder
        // and file ids.
        if ((null == serverSession) || !isSessionIdAccessbile(userData.getSessionId())) {
            return impl_handleError4Welcome(onBehalfOf, serverSession, ErrorCode.GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR, userData.getFolderId(), userData.getFileId());
        } else if (getGlobalSaveState()) {
            return impl_handleError4Welcome(onBehalfOf, serverSession, ErrorCode.GENERAL_BACKGROUNDSAVE_IN_PROGRESS_ERROR, userData.getFolderId(), userData.getFileId());
        }
        // The document state is checked only when the read had no error. A failing check replaces
        // the error code with the exception's code.
        final OXDocument oxDocument = new OXDocument(serverSession, getServices(), userData, getFileHelper(), isNewDocLoaded(), getResourceManager(), getStorageHelper(), isDebugOperations(), null);
        ErrorCode errorCode = oxDocument.getLastError();
        try {
            if (errorCode.isNoError()) {
                checkAndUpdateDocumentState(oxDocument);
            }
        } catch (OXDocumentException e) {
            errorCode = e.getErrorcode();
        }
        // The importer is resolved even after an error, but its absence sets an error only when
        // none occurred before, so the first error found is the one reported.
        final IImporter importer = ImExportHelper.getImporter(getServices(), getFileHelper());
        if (errorCode.isNoError() && (null == importer)) {
            errorCode = ErrorCode.LOADDOCUMENT_NO_FILTER_FOR_DOCUMENT_ERROR;
        }
        if (errorCode.isError()) {
            return impl_handleError4Welcome(onBehalfOf, serverSession, errorCode, userData.getFolderId(), userData.getFileId());
        }
        synchronized (getSyncAccess()) {
            setLastKnownMetaData(oxDocument.getDocumentMetaData());
        }
        // Edit-rights handling is given true only when the document metadata is not
        // write-protected.
        impl_handleEditRights(onBehalfOf, !oxDocument.getDocumentMetaData().getWriteProtectedState());

        try {
            final ChunkableDocLoader loader = new ChunkableDocLoader(oxDocument, importer, new JSONObject());
            // prepareLoad runs before any part is fetched. The preview merges the global and
            // active-sheet operations into one "operations" array, which impl_loadRemainingSheets
            // reads back later.
            loader.prepareLoad();
            final JSONObject preview = new JSONObject();
            OperationHelper.appendJSON(preview, loader.getGlobalOperations());
            OperationHelper.appendJSON(preview, loader.getActiveOperations());

            // activeSheet and sheetCount come from the loader, so the client knows which part it
            // holds and how many parts the document has.
            final JSONObject extraData = new JSONObject().put("clientId", onBehalfOf.toString()).put("activeSheet", loader.getActivePartIndex()).put("sheetCount", loader.getPartsCount());
            final MessageData messageData = new MessageData(new MessageChunk(new JSONObject().put("actions", new JSONArray().put(preview)), getId()), getConnectionStatusClone(), MessageHelper.finalizeJSONResult(ErrorCode.NO_ERROR, null, extraData));
            final Message welcomeMessage = new Message();
            welcomeMessage.setFrom(getId());
            welcomeMessage.setSelector(getStamp(onBehalfOf));
            welcomeMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "getactions")).build()));
            // The welcome is relayed directly and the method then returns null, so the caller
            // sends no second answer.
            relayToID(welcomeMessage, onBehalfOf);

            // The request is keyed by the resource id, so purgeDocumentRequests can drop it before
            // it runs. The captured loader and preview stay alive until the queue's worker reaches
            // the request.
            m_requestQueue.addRequest(new Request(Request.buildDocumentId(getResourceID()), () -> impl_loadRemainingSheets(onBehalfOf, serverSession, oxDocument, loader, preview)));
            return null;
        } catch (FilterException e) {
            FilterExceptionToErrorCode.log(LOG, FilterExceptionToErrorCode.determineLogLevel(e), "RT connection: getWelcomeMessage caught filter exception. ", getResourceID(), e);
            errorCode = FilterExceptionToErrorCode.map(e, ErrorCode.LOADDOCUMENT_CANNOT_RETRIEVE_OPERATIONS_ERROR);
        } catch (Throwable e) {
            ExceptionUtils.handleThrowable(e);
            LOG.warn("RT connection: getWelcomeMessage, Exception caught", e);
            errorCode = ErrorCode.LOADDOCUMENT_FAILED_ERROR;
        }
        return impl_handleError4Welcome(onBehalfOf, serverSession, errorCode, userData.getFolderId(), userData.getFileId());
    }

    /**
     * The queued part of a load: the remaining sheets (with the pending operations) as final load update, then the
     * cells calculated by the engine document, which is made from the document's operations on the first load.
     */
    private void impl_loadRemainingSheets(ID onBehalfOf, ServerSession serverSession, OXDocument oxDocument, ChunkableDocLoader loader, JSONObject preview) {
        // The request may run long after it was queued; a disposed connection or a member who has
        // left gets nothing, and the engine document is left untouched.
        if (isDisposed() || !isMember(onBehalfOf)) {
            return;
        }
        // The preview operations come first and the remaining ones after, in document order. For
        // example, 12 preview operations and 30 remaining give a base of 42 operations for the
        // engine document.
        final JSONArray documentOperations = new JSONArray();
        Message finalLoad;
        try {
            final JSONObject remaining = loader.getRemainingOperations();
            JSONHelper.appendArray(documentOperations, preview.getJSONArray("operations"));
            JSONHelper.appendArray(documentOperations, remaining.getJSONArray("operations"));
            finalLoad = impl_createWelcomeMessage(onBehalfOf, new JSONObject(remaining.toString()), oxDocument.getUniqueDocumentId(), true, null,
                preview.getJSONArray("operations").length(), oxDocument.getDocumentMetaData(), false);
            impl_addToRecentFileList(oxDocument.getDocumentMetaData(), serverSession);
        } catch (Exception e) {
            LOG.warn("RT connection: asynchronous load of the remaining sheets failed", e);
            finalLoad = impl_createErrorMessage4AsyncWelcomeMessage(onBehalfOf, ErrorCode.LOADDOCUMENT_FAILED_ERROR);
        }
        try {
            if (null != finalLoad) {
                relayToID(finalLoad, onBehalfOf);
            }
            final JSONObject calcResult;
            // Only the first load with operations fixes the base, because operations applied since
            // then are kept apart in m_appliedOperations; later joins reuse the existing base.
            // Calculating an empty array creates the engine document if needed, and its result
            // goes to this client only.
            synchronized (m_appliedOperations) {
                if ((null == m_documentOperations) && (documentOperations.length() > 0)) {
                    m_documentOperations = documentOperations;
                }
                calcResult = impl_calculate(new JSONArray());
            }
            // null means no base is set yet, for example when this load read no operations, so no
            // calcResult is sent.
            if (null != calcResult) {
                updateClient(new MessageData(null, getConnectionStatusClone(), new JSONObject().put(CALC_RESULT, calcResult)), onBehalfOf);
            }
        } catch (Exception e) {
            LOG.error("RT connection: calc engine document of " + getResourceID() + " not available", e);
        }
    }

    /**
     * Applies the editor's operation chunk: queued, relayed to the other clients and acknowledged to the sender, each
     * with the cells the engine calculated; a client without edit rights or with inconsistent operations is hung up.
     */
    public Message handleApplyActions(Stanza stanza) throws OXException {
        checkForDisposed();
        final Message returnMessage = new Message();
        final ID fromId = stanza.getFrom();
        final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "actions"), true);
        final MessageChunk actionChunk = new MessageChunk(jsonRequest, fromId);
        // Chunks from a client that is not a valid member and editor get
        // HANGUP_NO_EDIT_RIGHTS_ERROR without further checks. An editor's chunk is checked against
        // the current operation state number.
        final ErrorCode errorCode = isValidMemberAndEditor(fromId) ? OperationHelper.hasValidOperations(actionChunk, getConnectionStatusClone().getOperationStateNumber()) : ErrorCode.HANGUP_NO_EDIT_RIGHTS_ERROR;
        if (errorCode.isError()) {
            try {
                // Only a no-edit-rights hangup hands the rejected operations back to the client. A
                // failure to send the hangup is logged and does not stop the editor reset below.
                sendHangUp(fromId, getConnectionStatusClone(), errorCode, getRestoreData(), (ErrorCode.HANGUP_NO_EDIT_RIGHTS_ERROR == errorCode) ? actionChunk.getOperations() : null,
                    Connection.HangUpReceiver.HANGUP_ID, "Sent hangup for [applyActions] of " + fromId);
            } catch (Exception e) {
                LOG.error("RT connection: Exception caught while trying to send hangup message to client " + fromId);
            }
            // Inconsistent operations from the editor also reset the editor role; the clients are
            // updated only when that reset reports a change.
            if ((ErrorCode.HANGUP_NO_EDIT_RIGHTS_ERROR != errorCode) && impl_resetEditor(fromId)) {
                updateClients(new MessageData(null, getConnectionStatusClone()), fromId);
            }
            // The rejected chunk is neither queued nor relayed, and the state number stays as it
            // was.
            return returnMessage;
        }
        setModified();
        DocumentEventHelper.addIncomingEvent(getFileHelper());
        final JSONArray operations = new JSONArray();
        OperationHelper.appendOperationsFromMessageChunk(operations, actionChunk);
        final JSONObject lastOp = operations.optJSONObject(operations.length() - 1);
        // The new state number is osn plus opl of the last operation; for example, osn 40 with opl
        // 3 gives 43. An empty chunk, or a last operation missing either key, gives -1 and leaves
        // the number unchanged.
        final int osn = ((null != lastOp) && lastOp.has("osn") && lastOp.has("opl")) ? lastOp.getInt("osn") + lastOp.getInt("opl") : -1;
        if (osn >= 0) {
            synchronized (getConnectionStatus()) {
                getConnectionStatus().setOperationStateNumber(osn);
            }
        }
        // The chunk is queued under the sync-access monitor and then kept with its state number as
        // restore data.
        synchronized (getSyncAccess()) {
            addMessageChunkToQueue(actionChunk);
        }
        pushOperationsForRestore(actionChunk, osn);

        JSONObject calcResult = null;
        try {
            // An engine failure does not stop the update. The operations are still recorded in
            // m_appliedOperations and relayed, only without calcResult.
            calcResult = impl_calculate(operations);
        } catch (Exception e) {
            LOG.error("RT connection: calc engine failed to calculate the operations of " + getResourceID(), e);
        }
        final JSONObject extraData = (null == calcResult) ? null : new JSONObject().put(CALC_RESULT, calcResult);

        returnMessage.setFrom(fromId);
        returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(
            new MessageData(actionChunk, getConnectionStatusClone(), MessageHelper.finalizeJSONResult(new JSONObject(), ErrorCode.NO_ERROR, jsonRequest, extraData)),
            MessageData.class.getName(), getComponentID(), "update")).build()));
        relayToAllExceptSender(returnMessage, stanza);
        // The distributed count leaves out the sender, for example 2 for 3 active clients.
        DocumentEventHelper.addDistributedEvent(getFileHelper(), getConnectionStatusClone().getActiveClients() - 1);

        // the acknowledgement of the chunk, with the calculated cells
        final ConnectionStatus updateForEditor = getConnectionStatusClone();
        // The sender does not get its operations back, only an acknowledgement of the chunk's uuid
        // along with the status and the calculated cells.
        updateForEditor.setAcks(new String[] { actionChunk.getUuid() });
        final Message senderMessage = new Message();
        senderMessage.setFrom(fromId);
        senderMessage.setTracer(stanza.getTracer());
        senderMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(new MessageData(null, updateForEditor, extraData),
            MessageData.class.getName(), getComponentID(), "update")).build()));
        relayToID(senderMessage, fromId);
        return returnMessage;
    }

    /**
     * The engine pastes the clipboard data of the event's clipboard handle (an earlier query of the user) at its range
     * data; answers the event with the paste operations.
     */
    public void handlePaste(Stanza stanza) throws OXException {
        impl_handleClipboard(stanza, "paste");
    }

    /**
     * The engine copies the cells of the event's range data into the user's clipboard; answers the event with its
     * clipboard handle.
     */
    public void handleQuery(Stanza stanza) throws OXException {
        impl_handleClipboard(stanza, "query");
    }

    private void impl_handleClipboard(Stanza stanza, String element) throws OXException {
        // The real id is resolved before the disposed check. A non-member keeps the
        // read-permission error and an empty result, but still gets an answer.
        final ID fromId = retrieveRealID(stanza);
        checkForDisposed();
        final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), element), false);
        JSONObject jsonResult = new JSONObject();
        ErrorCode errorCode = ErrorCode.GENERAL_PERMISSION_READ_MISSING_ERROR;
        if (isMember(fromId)) {
            try {
                final CalcEngineClipBoardEvent event = CalcEngineClipBoardEvent.fromJSON(jsonRequest.toString());
                // The event carries the requester's session id into the engine call.
                event.sUserSession = getUserData(fromId).getSessionId();
                final ECalcEngineError error;
                synchronized (m_appliedOperations) {
                    // Without a base there is no engine document to copy from or paste into. This
                    // is answered as E_DOCUMENT_LOST and so reported as a component error.
                    error = (null == m_documentOperations) ? ECalcEngineError.E_DOCUMENT_LOST
                        : impl_callEngine("paste".equals(element) ? (engine, document) -> engine.paste(document, event) : (engine, document) -> engine.copy(document, event));
                }
                errorCode = (ECalcEngineError.E_NONE == error) ? ErrorCode.NO_ERROR : ErrorCode.GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR;
                // The answer is the event serialized after the engine call; a thrown exception
                // leaves the result empty.
                jsonResult = new JSONObject(CalcEngineClipBoardEvent.toJSON(event));
            } catch (Exception e) {
                LOG.error("RT connection: calc engine failed on [" + element + "] for " + getResourceID(), e);
                errorCode = ErrorCode.GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR;
            }
        }
        final Message returnMessage = new Message();
        returnMessage.setFrom(getId());
        // The answer goes back to the stanza's sender and not to every client.
        returnMessage.setTo(stanza.getFrom());
        returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
            new PayloadElement(MessageHelper.finalizeJSONResult(jsonResult, errorCode, jsonRequest, null), "json", getComponentID(), element)).build()));
        send(returnMessage);
    }

    /**
     * Hands the operations to the engine document and answers the calculated cells as {operations}; null before the
     * document is loaded (the operations then wait for the engine document's creation).
     */
    private JSONObject impl_calculate(JSONArray operations) throws Exception {
        // Callers that already hold this monitor enter it again without blocking, because Java
        // monitors are reentrant.
        synchronized (m_appliedOperations) {
            final StringBuffer result = new StringBuffer();
            // A null error means no base exists yet; the engine is not called, and the method
            // returns null.
            final ECalcEngineError error = (null == m_documentOperations) ? null : impl_callEngine((engine, document) -> {
                // Clears the buffer so that a call retried after a restore leaves only one result.
                result.setLength(0);
                return engine.executeOperation(document, new JSONObject().put("operations", operations).toString(), result);
            });
            // The operations are appended whether or not the engine ran or failed, so a later
            // restore replays them. They are appended after the call, so a restore inside
            // impl_callEngine does not contain them while executeOperation applies them again.
            JSONHelper.appendArray(m_appliedOperations, operations);
            if ((null != error) && (ECalcEngineError.E_NONE != error)) {
                throw new Exception("calc engine error " + ECalcEngineError.toString(error));
            }
            return (null == error) ? null : new JSONObject(result.toString());
        }
    }

    /**
     * Calls the engine with the engine document; creates it from the document's and the applied operations first when
     * there is none yet or when the engine lost it.
     */
    private ECalcEngineError impl_callEngine(EngineCall call) throws Exception {
        // The caller must hold the monitor of m_appliedOperations, and m_documentOperations must
        // not be null. A null handle is treated like a lost document.
        final ICalcEngineClient engine = impl_getCalcEngine();
        ECalcEngineError error = (null == m_engineDocument) ? ECalcEngineError.E_DOCUMENT_LOST : call.call(engine, m_engineDocument);
        if (ECalcEngineError.E_DOCUMENT_LOST == error) {
            final String lost = m_engineDocument;
            m_engineDocument = engine.createDocument();
            LOG.info("RT connection: calc engine document " + m_engineDocument + " created for " + getResourceID() + ((null == lost) ? "" : " (the engine lost " + lost + ")"));
            // The restore replays the base and then the applied operations into the new document.
            // The call is retried only after a successful restore; otherwise the restore's error
            // is returned.
            error = engine.restoreDocument(m_engineDocument, new JSONObject().put("operations", m_documentOperations).toString(),
                new JSONObject().put("operations", m_appliedOperations).toString());
            if (ECalcEngineError.E_NONE == error) {
                error = call.call(engine, m_engineDocument);
            }
        }
        return error;
    }

    /**
     * Static and synchronized, so all spreadsheet connections share one client. If the factory
     * throws, the field stays null and the next call tries again.
     */
    private static synchronized ICalcEngineClient impl_getCalcEngine() throws Exception {
        if (null == m_calcEngine) {
            m_calcEngine = CalcEngineClientFactory.getFactory().get();
        }
        return m_calcEngine;
    }

    @Override
    protected void onDispose(ID id) throws OXException {
        try {
            final UserData userData = getUserData(id);
            if (isSaveOnDispose()) {
                flushDocument(MessageHelper.getServerSession(null, null, userData, id), userData, true, true, false, false, false);
            }
            impl_resetConnectionStatusOnDispose();
        } catch (Throwable t) {
            ExceptionUtils.handleThrowable(t);
            LOG.error("RT connection: Exception while cleanup connection instance", t);
        } finally {
            synchronized (m_appliedOperations) {
                if (null != m_engineDocument) {
                    try {
                        impl_getCalcEngine().destroyDocument(m_engineDocument);
                        LOG.info("RT connection: calc engine document " + m_engineDocument + " of " + getResourceID() + " destroyed");
                    } catch (Exception e) {
                        LOG.error("RT connection: calc engine document " + m_engineDocument + " not destroyed", e);
                    }
                    m_engineDocument = null;
                }
            }
            super.onDispose(id);
        }
    }
}
