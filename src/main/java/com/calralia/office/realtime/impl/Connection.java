/*
 * Abstract base for a realtime document connection: a group dispatcher that tracks its own
 * lifecycle and save state and sends update, flush-error, hang-up and alive messages to group
 * members. Subclasses supply saving and the operation queue through the abstract methods. The save
 * counter doubles as a lock: a caller that gets 0 from incAndCheckSaveInProgress, or true from
 * waitForSaveInProgressAvailableWithTimeout, owns the save and must call decSaveInProgress
 * afterwards. Shared save state is read from a DocSaveStateDirectory looked up at construction,
 * which may be absent. Each outgoing message wraps a MessageData in a payload element tagged with
 * the component id and a message kind.
 */
package com.calralia.office.realtime.impl;

import com.calralia.config.ConfigurationService;
import com.calralia.exception.OXException;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.log.LogFactory;
import com.calralia.office.backup.restore.RestoreData;
import com.calralia.office.hazelcast.doc.DocSaveStateDirectory;
import com.calralia.office.tools.message.MessageChunk;
import com.calralia.office.message.MessageHelper;
import com.calralia.office.realtime.tools.MessageData;
import com.calralia.office.tools.directory.DocResourceID;
import com.calralia.office.tools.directory.DocSaveState;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.office.tools.session.SessionUtils;
import com.calralia.realtime.group.GroupDispatcher;
import com.calralia.realtime.packet.ID;
import com.calralia.realtime.packet.Message;
import com.calralia.realtime.packet.Stanza;
import com.calralia.realtime.payload.PayloadElement;
import com.calralia.realtime.payload.PayloadTree;
import com.calralia.realtime.payload.PayloadTreeNode;
import com.calralia.realtime.util.ActionHandler;
import com.calralia.realtime.util.ElementPath;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;
import com.calralia.tools.session.ServerSession;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.json.JSONException;
import org.json.JSONObject;

@NotThreadSafe
public abstract class Connection extends GroupDispatcher {

	private static final Log LOG = LogFactory.getLog(Connection.class);

	/**
	 * HANGUP_ALL makes sendHangUp relay to the whole group; any other value, null included, sends
	 * only to fromId.
	 */
	public enum HangUpReceiver {
        HANGUP_ALL, HANGUP_ID
    }

    /**
     * {@link FailSafeSaveReason} describes the reasons the
     *  fail-safe save was initiated.
     */
    public enum FailSafeSaveReason {
        TOO_MANY_OPS, MODIFICATION_TIMEOUT
    }
    
    private ContextAwareLogHelp m_logHelp = null;
    /**
     * Builds the log helper on the first call and reuses it afterwards; a construction failure is
     * rethrown as an unchecked RuntimeException.
     */
    protected ContextAwareLogHelp mem_LogHelp() {
        try {
            if(m_logHelp==null) {
                m_logHelp = new ContextAwareLogHelp(LOG);
            }
            return m_logHelp;
        } catch ( Exception ex ) {
            throw new RuntimeException(ex);
        }
    }

    // all access to non concurrent resources must be synced using this object
    private final Object m_syncAccess = new Object();

    private final AtomicBoolean m_disposed = new AtomicBoolean();
    private final AtomicBoolean m_shutdown = new AtomicBoolean();
    /**
     * Starts true; only setSaveOnDispose changes it, and isSaveOnDispose reports it.
     */
    private final AtomicBoolean m_saveOnDispose = new AtomicBoolean(true);
    private final AtomicBoolean m_processed = new AtomicBoolean();
    
    /**
     * Number of saves currently claimed, 0 meaning none; waitForSaveInProgressAvailableWithTimeout
     * also uses it as a try-lock.
     */
    private final AtomicInteger m_saveDocumentInProgress = new AtomicInteger();
    /**
     * One-way flag: setGlobalSaveState only moves it from false to true, and nothing in this class
     * resets it.
     */
    private final AtomicBoolean m_globalBackgroundSave = new AtomicBoolean();
    
    private final Date m_startupTime;
    /**
     * Looked up once in the constructor; isGlobalSaveStateSet treats a null value as not saving.
     */
    private DocSaveStateDirectory   m_persistentSaveStateDirectory = null;
    /**
     * Null until setLastSaveTime is first called; getSaveTimeStamp falls back to the startup time
     * meanwhile.
     */
    private Date                    m_lastSaveTime = null;
    /**
     * Guarded by this object's monitor through the synchronized accessors, not by m_syncAccess.
     */
    private ErrorCode               m_lastFailSafeSaveError = ErrorCode.NO_ERROR;
    /**
     * Thread that delivered the first join, set in firstJoined; it is 0 until then, so
     * checkForThreadId logs every call made before that.
     */
    private long                    m_threadId = 0;

    /** every implementation should has its own componentID  */
    private final String m_componentID;

    /**
     * Path of the payload element that carries rtData on internal stanzas; retrieveRealID reads
     * it.
     */
    private static final ElementPath rtDataPath = new ElementPath("office", "rtdata");
    /**
     * Random per instance, so connections sharing a group ID can be told apart, for example in the
     * creation log.
     */
    private final String m_identity = UUID.randomUUID().toString();

    public Connection(ServiceLookup serviceLookupDEPRECATED, ID id, ActionHandler handler, String componentID) {
        super(id, handler);
        LOG.debug("RT connection: Connection created: " + id.toString() + ", identity: " + getIdentity());
        
        m_componentID = componentID;
        m_disposed.set(false);
        m_startupTime = new Date();
        m_persistentSaveStateDirectory = ServiceLookupRegistry.get().getService(DocSaveStateDirectory.class);
    }

    public long getCreateThreadId() {
        return m_threadId;
    }
    
    public String getIdentity() {
        return m_identity;
    }

    /**
     * Returns the ServiceLookup of this connection, null by default.
     * 
     * @return The {@link ServiceLookup} or null.
     */
    protected ServiceLookup getServices() {
        return null;
    }

    protected void setGlobalSaveState() {
        // compareAndSet makes repeated calls harmless, because only the first one changes the
        // flag.
        m_globalBackgroundSave.compareAndSet(false, true);
    }

    protected boolean getGlobalSaveState() {
        return m_globalBackgroundSave.get();
    }

    protected ConfigurationService getConfigurationService() {
        return ServiceLookupRegistry.get().getService(ConfigurationService.class);
    }

    protected IDBasedFileAccess getFileAccess(Session session) {
        IDBasedFileAccessFactory factory = ServiceLookupRegistry.get().getService(IDBasedFileAccessFactory.class);
        // Creates a fresh file access for the given session on each call.
        return factory.createAccess(session);
    }

    protected DocSaveStateDirectory getDocSaveStateDirectory() {
        return m_persistentSaveStateDirectory;
    }

    /**
     * Reads the shared save flag for this connection's document, keyed by the group ID's context
     * and resource. It returns false when the directory is null, holds no entry, or get throws an
     * OXException, which is only logged.
     */
    protected boolean isGlobalSaveStateSet() {
        boolean isInSaveState = false;
        DocSaveStateDirectory saveStateDirectory = getDocSaveStateDirectory();
        if (null != saveStateDirectory) {
            DocResourceID docResId = DocResourceID.createDocResourceID(getId().getContext(), getId().getResource());
            try {
                DocSaveState docState = saveStateDirectory.get(docResId);
                if (null != docState)
                    isInSaveState = docState.getSaveInProgress();
            } catch(OXException e) {
                LOG.warn("RT connection: Couldn't retrive global save state for document " + docResId.toString(), e);
            }
        }
        return isInSaveState;
    }
    /**
     * @return the syncAccess
     */
    public Object getSyncAccess() {
        return m_syncAccess;
    }

    public Date getStartupTime() {
        return m_startupTime;
    }

    public boolean isSaveOnDispose() {
        return m_saveOnDispose.get();
    }

    protected void setSaveOnDispose(boolean value) {
        m_saveOnDispose.set(value);
    }

    public boolean isDisposed() {
        return m_disposed.get();
    }

    protected void setDisposed() {
        m_disposed.set(true);
    }

    public boolean isProcessed() {
        return m_processed.get();
    }

    public void setProcessedState(boolean newValue) {
        m_processed.set(newValue);
    }

    public boolean isShutdown() {
        return m_shutdown.get();
    }

    public void setShutdown() {
        // Shutdown is one-way: nothing in this class clears the flag again.
        m_shutdown.getAndSet(true);
    }
    
    protected final String getComponentID() {
    	return m_componentID;
    }

    public Date getSaveTimeStamp() {
        // Before any save this reports when the connection was created.
        return null!=m_lastSaveTime ? m_lastSaveTime : getStartupTime();
    }
    
    public Date getLastSaveTime() {
        return m_lastSaveTime;
    }
    
    protected void setLastSaveTime() {
        m_lastSaveTime = new Date();
    }
    
    protected int incAndCheckSaveInProgress() {
        // Returns the count before incrementing, so 0 means this caller started the only running
        // save; every call needs a matching decSaveInProgress.
        return m_saveDocumentInProgress.getAndIncrement();
    }
    
    protected int decSaveInProgress() {
        // Returns the count after decrementing, so 0 means no save is left running.
        return m_saveDocumentInProgress.decrementAndGet();
    }
    
    protected boolean isSaveInProgress() {
        return m_saveDocumentInProgress.get()>0;
    }
    
    /**
     * Polls in steps of a tenth of the timeout, at least 1 ms. With timeout 500 it sleeps 50 ms
     * and rechecks until the count reaches 0 or more than 500 ms have passed. A timeout of zero or
     * less, or no running save, returns at once. An interrupt ends the wait early.
     */
    protected boolean isSaveInProgressWithWait(long timeout) {
        boolean saveInProgress = isSaveInProgress();
        if(timeout>0 && saveInProgress) {
            StopWatch stopWatch = new StopWatch();
            long sleep = Math.max(1, timeout/10);
            stopWatch.start();
            while(true) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    break;
                }
                if(stopWatch.getTime()>timeout || isSaveInProgress()==false) {
                    break;
                }
            }
            // Rechecked after the loop, so a timeout or an interrupt still reports the current
            // state.
            saveInProgress = isSaveInProgress();
        }
        return saveInProgress;
    }
    
    /**
     * Claims the counter as a lock and wins only by raising it from 0 to 1, leaving it at 1 for
     * the caller to release with decSaveInProgress. With timeout 0 the time check passes after the
     * first failed try, so it tries exactly once; with timeout 1000 it retries every 100 ms for
     * about a second. An interrupt gives up and returns false.
     */
    protected boolean waitForSaveInProgressAvailableWithTimeout(long timeout) {
        StopWatch stopWatch = new StopWatch();
        long sleep = Math.max(1, timeout/10);
        int oldValue;
        boolean success = false;
        stopWatch.start();
        while(true) {
            oldValue = m_saveDocumentInProgress.getAndIncrement();
            if(oldValue==0) {
                success=true;
                break;
            }
            // Undoes the increment so a failed attempt does not leave the count raised.
            m_saveDocumentInProgress.decrementAndGet();
            // Checked before sleeping, so the final sleep can overrun the timeout by up to one
            // step.
            if(stopWatch.getTime()>=timeout)
                break;
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                break;
            }
        }
        return success;
    }
    
    abstract public ErrorCode failSafeSaveDocument(FailSafeSaveReason reason);    
    abstract public boolean saveDocumentOnDispose();
    
    public synchronized ErrorCode getLastFailSafeSaveError() {
        return m_lastFailSafeSaveError;
    }
    
    protected synchronized void setLastFailSafeSaveError(ErrorCode latestErrorCode) {
        m_lastFailSafeSaveError = latestErrorCode;
    }
    
    abstract public long getPendingOperationsCount();
    abstract public void resetOperationQueue();

    /**
     * Retrieves the real ID of the sender of the given stanza.
     * 
     * @param stanza the stanza to examine
     * @return the valid ID the stanza may be from or null
     */
    protected ID retrieveRealID(Stanza stanza) {
        ID realID = null;
        ID senderId = stanza.getFrom();
        // Falls back to the on-behalf-of ID when the stanza names no sender.
        if (null == senderId) {
            senderId = stanza.getOnBehalfOf();
        }

        // In case of OX rt communication messages will have rtData with rtId
        if (senderId.isInternal()) {
            // Only the first rtdata payload element is used; if its data is not a JSONObject, the
            // result stays null.
            Collection<PayloadElement> payloadElements = stanza.filterPayloadElements(rtDataPath);
            if ((null != payloadElements) && (false == payloadElements.isEmpty())) {
                Iterator<PayloadElement> iter = payloadElements.iterator();
                PayloadElement payloadElement = iter.next();
                Object data = payloadElement.getData();
                if (data instanceof JSONObject) {
                    try {
                        JSONObject rtData = (JSONObject) data;
                        // Builds the ID from the client's rtid and the session found for it; a
                        // missing rtid key makes getString throw, which is logged and leaves the
                        // result null.
                        ServerSession session = MessageHelper.getServerSession(rtData, stanza, null, senderId);
                        realID = getRealtimeID(rtData.getString("rtid"), session);
                    } catch(Exception e) {
                        LOG.error("Exception while creating real ID from stanza", e);
                    }
                }
            }
        } else {
            // Senders that are not internal are returned as they are.
            realID = senderId;
        }
        return realID;
    }

    /**
     * @param uuid
     * @param session
     * @return
     * @throws Exception
     */
    protected ID getRealtimeID(String uuid, Session session) throws Exception {
        // Combines the literal "ox", the session's user and context id strings and the given uuid;
        // exceptions from these lookups reach the caller.
        return new ID("ox", SessionUtils.getUserIdString(session), SessionUtils.getContextIdString(session), uuid);
    }
    
    protected boolean isValidID(ID id) {
        // Accepts group members and the connection's own group ID, and rejects null.
        return null != id && (isMember(id) || getId().equals(id));
    }

    protected boolean isValidInternalID(ID id) {
        // Also accepts any internal ID, whether or not it is a member.
        return null != id && (id.isInternal() || isValidID(id));
    }

    protected boolean isValidSession(Session session) {
        return null != session;
    }

    protected void checkForDisposed() throws RuntimeException {
        if(isDisposed())
            throw new RuntimeException("Connection instance has already been disposed - access not allowed");
    }
    
    /**
     * Only logs at debug level when called from a thread other than the one that first joined;
     * Validate.notNull throws NullPointerException for a null name.
     */
    protected void checkForThreadId(String methodName) {
        Validate.notNull(methodName, "Method name must not be null");
        long threadId = Thread.currentThread().getId();
        if (threadId != m_threadId) {
            LOG.debug("RT connection: " + methodName + " called from different thread " + String.valueOf(threadId));
        }
    }

    @Override
    protected void firstJoined(ID id) {
        // Recorded after the superclass has handled the join, so the stored thread is the one
        // delivering the first join.
        super.firstJoined(id);
        m_threadId = Thread.currentThread().getId();
    }
    
    protected void updateClientsExceptSender(MessageData messageData, ID senderId) {
        impl_updateClients(messageData, senderId, true);
    }

    protected void updateClients(MessageData messageData, ID fromId) {
        impl_updateClients(messageData, fromId, false);
    }

    protected void updateClient(MessageData messageData, ID clientId) {
        impl_updateClient(messageData, clientId);
    }

    /**
     * Send the given messageData to all the clients, optionally except the sender
     * 
     * @param messageData
     * @param fromId
     * @param exceptSender
     */
    private void impl_updateClients(MessageData messageData, ID fromId, boolean exceptSender) {
        Message updateMessage = new Message();
        // A null fromId sends the update as coming from the connection itself.
        ID senderId = (null != fromId) ? fromId : getId();
        updateMessage.setFrom(senderId);
        updateMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(messageData, MessageData.class.getName(), m_componentID, "update")).build()));
        LOG.debug("RT connection: Handling [" + (exceptSender ? "updateClientsExceptSender" : "updateClients") + "], originated by: " + senderId.toString());

        try {
            // Relay failures are logged and swallowed, so callers carry on.
            if(exceptSender)
                relayToAllExceptSender(updateMessage);
            else
                relayToAll(updateMessage);
        } catch (OXException ex) {
            if(exceptSender)
                LOG.error("RT connection: [updateClients] catches exception for relayToAllExceptSender.", ex);
            else
                LOG.error("RT connection: [updateClients] catches exception for relayToAll.", ex);
        }
    }
    
    private void impl_updateClient(MessageData messageData, ID clientId) {
        Message updateMessage = new Message();
        // clientId serves as both the sender and the target of relayToID; null falls back to the
        // connection's own ID, which always passes isValidID.
        ID senderId = (null != clientId) ? clientId : getId();
        // IDs that fail the check are dropped without sending or logging anything.
        if(isValidID(senderId)) {
            updateMessage.setFrom(senderId);
            updateMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(messageData, MessageData.class.getName(), m_componentID, "update")).build()));
            LOG.debug("RT connection: Handling [updateClient], originated by: " + senderId.toString());

            try {
                relayToID(updateMessage, senderId);
            } catch (OXException ex) {
                LOG.error("RT connection: [updateClients] catches exception for relayToId.", ex);
            }
        }
    }

    protected void impl_sendFlushInfoOnError(ErrorCode errorCode, ID fromId, boolean exceptSender) {
        ID senderId = (null != fromId) ? fromId : getId();
        // Nothing is sent for an invalid sender or an errorCode that is not an error.
        if(isValidID(senderId) && errorCode.isError()) {
            JSONObject result = new JSONObject();
            try {
                // Sent as {"error": <error code JSON>} through impl_sendFlushInfo.
                result.put("error", errorCode.getAsJSON());
                impl_sendFlushInfo(result, senderId, exceptSender);
            } catch (JSONException e) {
                LOG.error("Exception while setting up result for flushErrorInfo notification", e);
            }
        }
    }

    protected void impl_sendFlushInfo(JSONObject result, ID senderId, boolean exceptSender) {
        try {
            // Carries the result only, without an operations chunk or a connection status.
            MessageData messageData = new MessageData(null, null, result);
            Message flushErrorInfoMessage = new Message();
            flushErrorInfoMessage.setFrom(senderId);
            flushErrorInfoMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(messageData, MessageData.class.getName(), m_componentID, "flusherrorinfo")).build()));
            if (exceptSender) {
                relayToAllExceptSender(flushErrorInfoMessage);
            } else {
                relayToAll(flushErrorInfoMessage);
            }
        } catch (OXException ex) {
            LOG.error("RT connection: [flushErrorInfo] catches exception for relayToAll.", ex);
        }
    }
    
    protected void sendHangUp(ID fromId, ConnectionStatus statusToSend, ErrorCode errorCode, RestoreData restoredData, JSONObject rejectedOps, HangUpReceiver receiver, String logMessage) throws Exception {
        // Both checks throw NullPointerException before anything is built or sent.
        Validate.notNull(fromId, "Without fromId no hang up!");
        Validate.notNull(statusToSend, "Connection status to be sent must be set!");
        JSONObject jsonExtraData = new JSONObject();

        // Restore details go into the result's extra data only when restoredData is given.
        if (null != restoredData) {
            jsonExtraData.put("restoredFileName", restoredData. getRestoredFileName());
            jsonExtraData.put("restoredFileId", restoredData.getRestoredFileId());
        }
        
        // rejected operations are sent within the hang up message itself
        MessageChunk chunk = null != rejectedOps ? MessageChunk.createFrom(rejectedOps, fromId) : null;
        // finalizeJSONResult merges the error code and the extra data into the result JSON.
        MessageData messageData = new MessageData(chunk, statusToSend, MessageHelper.finalizeJSONResult(errorCode, null, jsonExtraData));
        Message returnMessage = new Message();
        returnMessage.setFrom(fromId);
        returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(messageData, MessageData.class.getName(), m_componentID, "hangup")).build()));
        LOG.debug("RT connection: send hang up message: " + (logMessage==null ? "unknown reason" : logMessage));
        // A HANGUP_ID or null receiver sends only to fromId, so the message goes back to the ID it
        // names as its sender.
        if(HangUpReceiver.HANGUP_ALL==receiver) {
            relayToAll(returnMessage);
        } else {
            relayToID(returnMessage, fromId);
        }
    }
    
    // sends an alive message with the given connection status to toId
    protected void sendAliveMsg(ID fromId, ID toId, ConnectionStatus statusToSend) throws Exception {
        // All three checks throw NullPointerException; as in sendHangUp, relay failures reach the
        // caller, unlike in the update methods.
        Validate.notNull(fromId, "Without fromId no send alive message!");
        Validate.notNull(toId, "Without toId no send alive message!");
        Validate.notNull(statusToSend, "Connection status to be sent must be set!");

        // Carries only the status; chunk and result stay null.
        MessageData messageData = new MessageData(null, statusToSend, null);
        Message returnMessage = new Message();
        returnMessage.setFrom(fromId);
        returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(messageData, MessageData.class.getName(), m_componentID, "alive")).build()));
        LOG.debug("RT connection: send alive message to : " + toId.toString());
        relayToID(returnMessage, toId);
    }
}
