/*
 * Serves one collaborative text document over realtime messaging. getWelcomeMessage loads the
 * document for a joining member and answers with its initial operations (plus prerendered HTML
 * when fast load is on) or with an error welcome. handleApplyActions accepts operation chunks only
 * from the current editor. It checks them against the server operation state number and advances
 * that number. It then queues the chunk, relays an update to the other clients and acks the
 * sender. onDispose may flush the document before resetting the status. Connection status fields
 * are guarded by locking the status object, while metadata and the message queue are guarded by
 * getSyncAccess().
 */
package com.calralia.office.realtime.impl.text;

import com.calralia.exception.ExceptionUtils;
import com.calralia.exception.OXException;
import com.calralia.log.LogFactory;
import com.calralia.office.document.ChunkableDocLoader;
import com.calralia.office.document.DocContextLogger;
import com.calralia.office.document.ImExportHelper;
import com.calralia.office.document.OXDocument;
import com.calralia.office.filter.api.FilterException;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.filter.core.FilterExceptionToErrorCode;
import com.calralia.office.htmldoc.GenericHtmlDocumentBuilder;
import com.calralia.office.tools.message.MessageChunk;
import com.calralia.office.message.MessageHelper;
import com.calralia.office.message.OperationHelper;
import com.calralia.office.realtime.doc.DocumentEventHelper;
import com.calralia.office.realtime.impl.Connection;
import com.calralia.office.realtime.impl.ConnectionStatus;
import com.calralia.office.realtime.impl.DocumentConnection;
import com.calralia.office.realtime.tools.DebugHelper;
import com.calralia.office.realtime.tools.MessageData;
import com.calralia.office.tools.common.system.SystemInfoHelper;
import com.calralia.office.tools.doc.OXDocumentException;
import com.calralia.office.tools.common.error.ErrorCode;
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
import org.json.JSONException;
import org.json.JSONObject;

public class TextConnection extends DocumentConnection
{
    private static final Log LOG = LogFactory.getLog(TextConnection.class);
    /**
     * One handler, built from this class, is shared by every instance and passed to the superclass
     * constructor.
     */
    private static final ActionHandler m_handler = new ActionHandler(TextConnection.class);

    public TextConnection(ServiceLookup servicesDEPRECATED, ID groupID, String componentID) {
        super(null, groupID, m_handler, componentID);
    }

    /**
     * Returns null, after recording an open-error event, when the requester is null, not a member
     * or has no user data. Load failures do not throw here; each failure path returns an error
     * welcome built by impl_handleError4Welcome from the error code, folder id and file id.
     */
    public Stanza getWelcomeMessage(ID onBehalfOf) {
        Message welcomeMessage = null;
        final UserData userData = getUserData(onBehalfOf);
        if ((null != onBehalfOf) && isMember(onBehalfOf) && (null != userData))
        {
            final ServerSession serverSession = MessageHelper.getServerSession(null, null, userData, onBehalfOf);
            LOG.debug("RT connection: [getWelcomeMessge] called for text document: " + DebugHelper.getDocumentFolderAndFileId(userData));

            // check if the session information is accessible
            if ( ( null == serverSession ) || !isSessionIdAccessbile(userData.getSessionId()) )
            {
                // A null session and an inaccessible session id log different reasons but produce
                // the same component-not-working error welcome.
                LOG.error("RT Connection: Session information not accessible. " + (null == serverSession ? "ServerSession is null" : "IsSessionIdAccessible is false - check cluster setup"));
                welcomeMessage = impl_handleError4Welcome(onBehalfOf, serverSession, ErrorCode.GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR, userData.getFolderId(), userData.getFileId());
            } else if(getGlobalSaveState()) {
                // A background save in progress blocks loading entirely, so the member gets an
                // error welcome instead of operations.
                welcomeMessage = impl_handleError4Welcome(onBehalfOf, serverSession, ErrorCode.GENERAL_BACKGROUNDSAVE_IN_PROGRESS_ERROR, userData.getFolderId(), userData.getFileId());
            } else {
                int documentOSN = 0;
                JSONObject operations = new JSONObject();
                final OXDocument oxDocument = new OXDocument(serverSession, getServices(), userData, getFileHelper(), isNewDocLoaded(), getResourceManager(), getStorageHelper(), isDebugOperations(), null);
                // The document's unique id becomes the operation state number placed in the
                // welcome message.
                documentOSN = oxDocument.getUniqueDocumentId();
                ErrorCode errorCode = oxDocument.getLastError();
                // A construction error in the document is returned at once, before any state
                // update or edit-rights change.
                if (errorCode.isError()) {
                	welcomeMessage = impl_handleError4Welcome(onBehalfOf, serverSession, errorCode, userData.getFolderId(), userData.getFileId());
                	return welcomeMessage;
                }

				// This is decided before the document state check but is only acted on after edit
				// rights are handled.
				final boolean canLoadWithLocalStorage = handleLocalStorageLoading(oxDocument, onBehalfOf, userData);

                // check document state and update document state if necessary to properly reflect lock/unlock states of collaborators (especially after a crash)
				try {
					// A state-check failure returns its own error code as the welcome, so edit
					// rights are never assigned for this member.
					checkAndUpdateDocumentState(oxDocument);
				} catch (OXDocumentException e) {
					welcomeMessage = impl_handleError4Welcome(onBehalfOf, serverSession, e.getErrorcode(), userData.getFolderId(), userData.getFileId());
					return welcomeMessage;
				}

                // contains the generated html content if fast load is active
                String genericHtmlDocument = null;
                boolean fastLoad = false;

                final JSONObject importerProps = new JSONObject();
                synchronized (getSyncAccess()) {
                    // Metadata is stored under the shared sync lock because other handlers read
                    // the last known metadata concurrently.
                    setLastKnownMetaData(oxDocument.getDocumentMetaData());
                }
				// set initial editor during load
				final boolean writeAccess = !oxDocument.getDocumentMetaData().getWriteProtectedState();

				// Edit rights depend on the write-protected flag and are assigned before the
				// branch below, so the fast-empty and local-storage paths also set the editor.
				impl_handleEditRights(onBehalfOf, writeAccess);

                // Branch precedence: a fast-empty document wins over local-storage loading, and a
                // full import runs only if neither applies.
                if (userData.getFastEmptyState()) {
                     return impl_provideSimpleWelcomeMessageForFastEmpty(onBehalfOf, serverSession, oxDocument);
                } else if (canLoadWithLocalStorage) {
				    return impl_provideSimpleWelcomeMessageForLocalStorageLoading(onBehalfOf, serverSession, oxDocument);
                } else if (errorCode.isNoError()) {
                    try {
                        IImporter importer = ImExportHelper.getImporter(getServices(), getFileHelper());

                        if (importer != null) {
                            final JSONObject documentOperations = new JSONObject();
                            final ChunkableDocLoader chunkDocLoader = new ChunkableDocLoader(oxDocument, importer, importerProps);
                            // prepareLoad runs before the three operation groups are read, and the
                            // groups are concatenated in the order global, active, remaining.
                            chunkDocLoader.prepareLoad();
             	            OperationHelper.appendJSON(documentOperations, chunkDocLoader.getGlobalOperations());
             	            OperationHelper.appendJSON(documentOperations, chunkDocLoader.getActiveOperations());
             	            OperationHelper.appendJSON(documentOperations, chunkDocLoader.getRemainingOperations());

             	            // generate HTML content only in case of text documents
             	            final String module = "text";
                            // The HTML is rendered from the same combined operations that are
                            // sent, so both describe one document state.
                            if (GenericHtmlDocumentBuilder.isFastLoadActive(module, serverSession)) {
             	                fastLoad = true;
             	                genericHtmlDocument = GenericHtmlDocumentBuilder.buildHtmlDocument(module, documentOperations, oxDocument.getMetaData(), serverSession);
             	            }

             	            OperationHelper.appendJSON(operations, documentOperations);
                        } else {
                            // With no importer the operations stay empty and the error code turns
                            // the result into an error welcome below.
                            errorCode = ErrorCode.LOADDOCUMENT_NO_FILTER_FOR_DOCUMENT_ERROR;
                            final String docUserData = DocContextLogger.getContextStringWithDoc(isDebugOperations(), onBehalfOf, userData, oxDocument);
                            LOG.warn("RT connection: Coulnd't find filter for text document format. " + docUserData);
                        }
                    } catch (FilterException e) {
                        errorCode = ErrorCode.LOADDOCUMENT_CANNOT_RETRIEVE_OPERATIONS_ERROR;
                        final String docUserData = DocContextLogger.getContextStringWithDoc(isDebugOperations(), onBehalfOf, userData, oxDocument);
                        final FilterExceptionToErrorCode.LogLevel level = FilterExceptionToErrorCode.determineLogLevel(e);
                        FilterExceptionToErrorCode.log(LOG, level, "RT connection: getWelcomeMessage caught filter exception. ", docUserData, e);
                        // Both memory-limit filter errors map to the memory-too-low error, and the
                        // minimum-free-heap case also logs the free heap in MB. For example, a 512
                        // MiB max heap with 384 MiB used gives (536870912 - 402653184) / 1048576 =
                        // 128. Any other filter error goes through FilterExceptionToErrorCode.map,
                        // with the cannot-retrieve-operations code passed as the fallback.
                        if ((e.getErrorcode() == FilterException.ErrorCode.MEMORY_USAGE_TOO_HIGH) || (e.getErrorcode() == FilterException.ErrorCode.MEMORY_USAGE_MIN_FREE_HEAP_SPACE_REACHED)) {
                            errorCode = ErrorCode.GENERAL_MEMORY_TOO_LOW_ERROR;
                            if (e.getErrorcode() == FilterException.ErrorCode.MEMORY_USAGE_MIN_FREE_HEAP_SPACE_REACHED) {
                                String freeMemString;
                                SystemInfoHelper.MemoryInfo memInfo = SystemInfoHelper.getMemoryInfo();
                                freeMemString = ((memInfo == null) ? "unknown" : Long.valueOf((memInfo.maxHeapSize - memInfo.usedHeapSize) / 1048576).toString());
                                LOG.info("Document could not be loaded, because current available heap space is not sufficient. Current free heap space: " + freeMemString + " MB");
                            }
                        } else {
                            // we try to map the FilterException to a proper ErrorCode...
                            errorCode = FilterExceptionToErrorCode.map( e, errorCode );
                        }
                    } catch (Throwable e) {
                        // Any other throwable during import becomes a generic load failure and is
                        // logged with its stack trace.
                        errorCode = ErrorCode.LOADDOCUMENT_FAILED_ERROR;
                        LOG.warn("RT connection: getWelcomeMessage, Exception caught", e);
                    }
                }

                // Only a successful load adds the file to the recent-file list; every error,
                // including a missing filter or a failed import, yields an error welcome instead.
                if (errorCode.isError()) {
                    welcomeMessage = impl_handleError4Welcome(onBehalfOf, serverSession, errorCode, userData.getFolderId(), userData.getFileId());
                } else {
                    welcomeMessage = impl_createWelcomeMessage(onBehalfOf, operations, documentOSN, false, genericHtmlDocument, 0, oxDocument.getDocumentMetaData(), fastLoad);
                    impl_addToRecentFileList(oxDocument.getDocumentMetaData(), serverSession);
                }

            }
        } else {
            DocumentEventHelper.addOpenErrorEvent(getFileHelper());
            LOG.debug("RT connection: Didn't send [welcome message] since the requester was no member: " + ((null != onBehalfOf) ?  onBehalfOf.toString() : "null" ));
        }
        return welcomeMessage;
    }

	/**
	 * Disposal and thread checks run before anything else. A rejected request, whether for
	 * inconsistent operations or missing edit rights, returns an empty Message, and a hangup is
	 * sent separately to the sender.
	 */
	public Message handleApplyActions(Stanza stanza) throws OXException {
	    final UserData userData = getUserData(stanza.getFrom());
	    LOG.debug("RT connection: [applyActions] received for document: " + DebugHelper.getDocumentFolderAndFileId(userData));
		checkForDisposed();
		checkForThreadId("handleApplyActions");
	    Message returnMessage = new Message();
	    final ConnectionStatus connectionStatus = getConnectionStatus();
	    final ID fromId = stanza.getFrom();
	    // Only a member who is also the current editor reaches the apply path; everyone else falls
	    // through to the hangup and logging branch.
	    if (isValidMemberAndEditor(fromId)) {
			final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza,new ElementPath(getComponentID(), "actions"), true);
			MessageChunk actionChunk = new MessageChunk(jsonRequest, fromId);
			JSONObject jsonResult = new JSONObject();
			boolean emptyActionChunk = false;

			LOG.debug("RT connection: [applyActions] received, applied from: " + fromId.toString());

			// RT 2.0: get a copy of the current connection status to avoid concurency problems while processing this request or sending messages.
			ConnectionStatus statusToCheck = getConnectionStatusClone();

			// send hangup if the MessageChunk contains operations that are inconsistent with the server document,
			// the checks are done by hasValidOperations(..)
			ErrorCode checkOpErr = OperationHelper.hasValidOperations(actionChunk, statusToCheck.getOperationStateNumber());
			// On inconsistent operations the sender is hung up and loses the editor role, and the
			// chunk is neither queued nor relayed. If the editor actually changed, the other
			// clients get an update carrying no chunk so that they see the new editor.
			if (checkOpErr.isError()) {
                // send a hangup to the sender
                try {
                	sendHangUp(fromId, statusToCheck, checkOpErr, getRestoreData(), null, Connection.HangUpReceiver.HANGUP_ID, "Sent hangup due to inconsistent operations in message chunk.");
                } catch (Exception e) {
                	LOG.error("RT connection: Exception caught while trying to send hangup message to client " + fromId.toString());
                }
    			// reset editor
                if (impl_resetEditor(fromId)) {
                	// has been changed; do not change acks for 'update message'
                    updateClients(new MessageData(null, getConnectionStatusClone()), fromId);
                }
				return returnMessage;
			}

			// The document is marked modified only after validation has passed.
			setModified();

			final String actionsChunkUuid = actionChunk.getUuid();
			// osn stays -1 when the last operation lacks "osn" or "opl", or when parsing fails,
			// and that -1 is what pushOperationsForRestore receives.
			int osn = -1;
			try {
				if (actionChunk.getOperations().hasAndNotNull("actions")) {
					final JSONArray allActions = actionChunk.getOperations().getJSONArray("actions");
					// Only the last operation of the last action is examined. With org.json an
					// empty array makes the lookup at index -1 throw a JSONException, which is
					// caught below and logged at debug level.
					final JSONObject lastAction = allActions.getJSONObject(allActions.length()-1);

					if (lastAction.has("operations")) {
						final JSONArray allOps = lastAction.getJSONArray("operations");
						final JSONObject lastOp = allOps.getJSONObject(allOps.length()-1);

						DocumentEventHelper.addIncomingEvent(getFileHelper());

						if (lastOp.has("osn") && lastOp.has("opl")) {
							// synchronize necessary because the state is also updated elsewhere
							synchronized(connectionStatus) {
								// The new server state number is the last operation's start plus
								// its length; for example, osn 40 with opl 3 gives 43, the value
								// later chunks are validated against.
								osn = lastOp.getInt("osn") + lastOp.getInt("opl");
								connectionStatus.setOperationStateNumber(osn);
							}
							LOG.debug("RT connection: handleApplyActions, lastOp received = " + OperationHelper.operationToString(lastOp));
							LOG.debug("RT connection: handleApplyActions, current server osn = " + osn);
						}

					}
				}
			} catch (JSONException e) {
				LOG.debug("RT connection: handleApplyActions: Error setting operation state number to operation",e);
			}

			int msgChunkListSize = 0;
			// synchronize again to ensure that message chunk is added to bufferedOperations here in sequence with operations!
			synchronized (getSyncAccess()) {
	            if (!emptyActionChunk) {
	                // The queue insert and the count are read under the same lock, so the logged
	                // size includes this chunk in sequence with the other chunks.
	                addMessageChunkToQueue(actionChunk);
	            }
	            msgChunkListSize = getMessageQueueCount();
            }
			LOG.debug("RT connection: handleApplyActions, message chunk list size = " + String.valueOf(msgChunkListSize));

			// add the sent operations to the queue for restoring clients
			pushOperationsForRestore(actionChunk, osn);

			// The update relayed to the others carries the chunk, a fresh status snapshot taken
			// after the state number change, and a result finalized with NO_ERROR.
			final MessageData messageData = new MessageData(actionChunk, getConnectionStatusClone(), MessageHelper.finalizeJSONResult(jsonResult, ErrorCode.NO_ERROR, jsonRequest, null));

	        returnMessage.setFrom(fromId);
	        returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "update")).build()));

	        LOG.debug("RT connection: relaying [applyActions], applied from: " + fromId.toString());
	        relayToAllExceptSender(returnMessage, stanza);

	        int otherClientCount = 0;
	        synchronized(connectionStatus) {
	        	// Other clients are the active clients minus the sender; for example, 3 active
	        	// clients give 2 for the distributed event.
	        	otherClientCount = connectionStatus.getActiveClients() -1;
	        }
			DocumentEventHelper.addDistributedEvent(getFileHelper(), otherClientCount);

            // send ack to sender to remove message from retry mechanism (event if the stanza itself arrived at the same time due to a lag in the client)
            Message senderMessage = new Message();
            // RT 2.0: create a copy of the current connection status in order to avoid concurrency problems
            ConnectionStatus updateForEditor = getConnectionStatusClone();
            // The sender's update carries no operations, only a status copy whose acks hold this
            // chunk's uuid. The incoming tracer is copied so the reply can be correlated.
            updateForEditor.setAcks(new String[]{actionsChunkUuid});
            final MessageData senderMessageData = new MessageData(null, updateForEditor, null);
            senderMessage.setFrom(fromId);
            senderMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(senderMessageData, MessageData.class.getName(), getComponentID(), "update")).build()));
            if (stanza.getTracer() != null) {
                senderMessage.setTracer(stanza.getTracer());
            }
            relayToID(senderMessage, fromId);
	    } else {
	        String editor = null;
            // synchronize necessary because the state is also updated elsewhere
	        synchronized(connectionStatus) {
	            editor = connectionStatus.getCurrentEditingUserId();
	        }
	        // A null or empty editor string gives a null editor id, so stanzaFromEditor is false
	        // and any non-null sender is hung up.
	        ID editorId = editor != null && editor.length() > 0 ? new ID(editor) : null;
	        boolean stanzaFromEditor = null != editor && null != fromId && fromId.equals(editorId);

			if (null != fromId) {
				// A non-editor's rejected operations are sent back inside the hangup. A sender who
				// is the editor but failed the member check gets no hangup.
				if (!stanzaFromEditor) {
				   // a hangup after detecting the 'missing edit rights case'
					final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "actions"), true);
					MessageChunk actionChunk = new MessageChunk(jsonRequest, fromId);

					try {
						sendHangUp(fromId, getConnectionStatusClone(), ErrorCode.HANGUP_NO_EDIT_RIGHTS_ERROR, getRestoreData(), actionChunk.getOperations(), Connection.HangUpReceiver.HANGUP_ID, "Relaying [hangup] due to missing edit rights, applied from: " + fromId.toString());
                    } catch (Exception e) {
                    	LOG.error("RT connection: Exception caught while trying to send hangup message to client " + fromId.toString());
                    }
				}
			}
	        // The two debug messages are independent, so a non-member who also isn't the editor
	        // logs both.
	        if (LOG.isDebugEnabled()) {
		        if ( !isMember(fromId) ) {
		            LOG.debug("RT connection: Didn't relay [applyActions] since the requester was no member: " + ((null != fromId) ? fromId.toString() : "null"));
		        }
		        if ( !stanzaFromEditor ) {
		            LOG.debug("RT connection: Didn't relay [applyActions] because the requester doesn't have the edit rights");
		        }

	        }
	    }
	    return returnMessage;
	}

    @Override
    protected void onDispose(ID id) throws OXException {
        // A requested save flushes the document before the connection status is reset. Any
        // throwable goes to ExceptionUtils.handleThrowable and is then logged, and the finally
        // block ensures that the superclass dispose runs on every path.
        LOG.debug("RT connection: onDispose called for text document: " + DebugHelper.getDocumentFolderAndFileId(null, getResourceID()) + ", identity: " + getIdentity());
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
            super.onDispose(id);
        }
    }
}
