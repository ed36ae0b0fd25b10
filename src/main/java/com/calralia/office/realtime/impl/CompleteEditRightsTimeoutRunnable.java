/*
 * Timeout task that finishes an edit-rights handover when the flush it waits for has not
 * completed: when run, it sends the waiting message to the new editor through the connection. The
 * atomic flag lets the handover happen at most once, because setToComplete marks the normal path
 * as done and getAndSet lets only the first run through.
 */
package com.calralia.office.realtime.impl;

import com.calralia.log.LogFactory;
import com.calralia.realtime.packet.ID;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;

public class CompleteEditRightsTimeoutRunnable implements Runnable {
    
    protected final static Log LOG = LogFactory.getLog(CompleteEditRightsTimeoutRunnable.class);

    /**
     * Held weakly so a pending timeout does not keep the connection reachable; run sends nothing
     * once it is collected or disposed.
     */
    private final WeakReference<DocumentConnection> m_connection;

    private final ID m_newEditorId;

    private final AtomicBoolean m_completed = new AtomicBoolean();

    public CompleteEditRightsTimeoutRunnable(DocumentConnection connection, ID newEditorId) {
        m_connection = new WeakReference<DocumentConnection>(connection);
        m_newEditorId = newEditorId;
    }

    void setToComplete() {
        m_completed.set(true);
    }

    @Override
    public void run() {
        if (!m_completed.getAndSet(true)) {
            LOG.debug("RT connection: Complete switching edit rights. Timeout reached while waiting for flushDocument, new editor = " + m_newEditorId.toString());
            DocumentConnection connection = m_connection.get();
            if (null != connection && !connection.isDisposed())
                connection.sendWaitingMessageToNewEditor(m_newEditorId);
        }
    }
}
