/*
 * Abstract base for a document processor that holds the document UID and a processing state.
 * Subclasses supply the document type, the client info, the pending-operation count and the
 * per-message handlers. Setting the UID records a creation entry in the message logger and
 * announces the instance through RT2DocStateNotifier as created, while dispose announces it as
 * disposed. Equality and hashing depend only on the concrete class and the UID.
 */
package com.calralia.office.rt2.core.doc;

import com.calralia.config.ConfigurationService;
import com.calralia.office.document.api.Document;
import com.calralia.office.rt2.core.DocProcessorMessageLoggerService;
import com.calralia.office.rt2.core.logging.IMessagesLoggable;
import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.rt2.protocol.value.RT2SessionIdType;
import com.calralia.office.tools.user.UserData;
import com.calralia.office.tools.monitoring.Statistics;
import com.calralia.office.tools.service.logging.SpecialLogService;
import com.calralia.office.tools.service.session.SessionService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class RT2DocProcessor implements Document, IMessagesLoggable {

	public static enum ProcessingState {
		CREATED,
		INITIALIZING,
		OPEN,
		DISPOSED
	};

	/**
	 * Null until setDocUID is called. notifyEvent and the background saver's registry both read
	 * getDocUID().getValue(), so the UID must be set before dispose is called.
	 */
	private RT2DocUidType m_sDocUID = null;

	/**
	 * Starts as CREATED; setDisposed sets DISPOSED, which isDisposed checks. Being atomic, the
	 * state can be read from other threads without locking.
	 */
	protected AtomicReference<ProcessingState> m_aProcState = new AtomicReference<ProcessingState>( ProcessingState.CREATED );

    @Autowired
    protected DocProcessorMessageLoggerService rt2MessageLoggerService;

    @Autowired
    protected RT2DocStateNotifier rt2DocStateNotifier;

	@Autowired
	protected SessionService sessionService;

	@Autowired
    protected ConfigurationService configurationService;

	@Autowired
	protected Statistics statistics;

	@Autowired
	protected DocumentEventHelper documentEventHelper;

	@Autowired
	protected SpecialLogService specialLogService;

	public abstract String getDocTypeIdentifier();

	public abstract List<DocProcessorClientInfo> getClientsInfo();

	public abstract void updateClientsInfo(Collection<RT2CliendUidType> clientUids);

	/**
	 * Enqueues an incoming message.
	 *
	 * @param message the message to be enqueued
	 * @return whether the message could be handled by this instance or not
	 * @throws Exception
	 */
	public abstract boolean enqueueMessage(RT2Message message) throws Exception;
	public abstract boolean onJoin(RT2Message message) throws Exception;
	public abstract boolean onCloseAndLeave(RT2Message message) throws Exception;
	public abstract boolean onLeave(RT2Message message) throws Exception;
	public abstract boolean onAdditionalOpenDoc(RT2Message message) throws Exception;
	public abstract boolean onFirstOpenDoc(RT2Message message) throws Exception;
	public abstract boolean onOpenDoc(RT2Message message) throws Exception;
	public abstract boolean onCloseDoc(RT2Message message) throws Exception;
	public abstract boolean onApplyOperations(RT2Message message) throws Exception;
	public abstract boolean onSaveDoc(RT2Message message) throws Exception;
	public abstract boolean onSync(RT2Message message) throws Exception;
	public abstract boolean onSyncStable(RT2Message message) throws Exception;
	public abstract boolean onEditRights(RT2Message message) throws Exception;
	public abstract boolean onUnavailable(RT2Message message) throws Exception;
	public abstract boolean onEmergencyLeave(RT2Message message) throws Exception;
	public abstract List<UserData> getUserDatasCloned();
	public abstract int getPendingOperationsCount();

	public RT2DocProcessor() {

	}

	public void init() {

	}

	/**
	 * Uses the injected logger and notifier, so it must run after injection. It fires the created
	 * event synchronously, so handlers already see the UID set; calling it again fires another
	 * created event.
	 */
	public synchronized void setDocUID(RT2DocUidType docUID) {
	    m_sDocUID = docUID;
		this.rt2MessageLoggerService.add(docUID, RT2DocProcessorLogInfo.Direction.NEW_INSTANCE, "RT2DocProcessor::constructor", null);
		rt2DocStateNotifier.notifyEvent(RT2DocStateNotifier.DOCSTATE_EVENT_CREATED, this);
	}

	/**
	 * Built from the cloned user list; when two users share a session id, the later entry
	 * overwrites the earlier one.
	 */
	public Map<RT2SessionIdType, RT2CliendUidType> getSessionIdToClientUids() {
		Map<RT2SessionIdType, RT2CliendUidType> res = new HashMap<>();
		for (UserData userData : getUserDatasCloned()) {
			res.put(new RT2SessionIdType(userData.getSessionId()), new RT2CliendUidType(userData.getClientUid()));
		}
		return res;
    }

	public boolean isDisposed() {
	    return m_aProcState.get()==ProcessingState.DISPOSED;
	}

	protected void setDisposed() {
		m_aProcState.set(ProcessingState.DISPOSED);
	}

	/**
	 * Only notifies the handlers; it does not change m_aProcState, which setDisposed does
	 * separately.
	 */
	public void dispose() {
		rt2DocStateNotifier.notifyEvent(RT2DocStateNotifier.DOCSTATE_EVENT_DISPOSED, this);
	}

	public List<String> formatMsgsLogInfoForClient(RT2CliendUidType clientUid) {
	    return this.rt2MessageLoggerService.formatMsgsLogInfoForClient(getDocUID(), clientUid);
	}

	@Override
	public RT2DocUidType getDocUID() {
	    return m_sDocUID;
	}

	@Override
	public List<String> formatMsgsLogInfo() {
	    return this.rt2MessageLoggerService.formatMsgsLogInfo(getDocUID());
	}

	@Override
	public RT2CliendUidType getClientUID() {
	    // doc processor is no client!
	    return null;
	}

    /**
     * Uses only the UID, to match equals; with a null UID the result is 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_sDocUID == null) ? 0 : m_sDocUID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares the exact classes, so a text and a spreadsheet processor with the same UID are
        // not equal.
        if (getClass() != obj.getClass())
            return false;
        RT2DocProcessor other = (RT2DocProcessor) obj;
        if (m_sDocUID == null) {
            if (other.m_sDocUID != null)
                return false;
        } else if (!m_sDocUID.equals(other.m_sDocUID))
            return false;
        return true;
    }
}
