/*
 * Runs when a client has not answered a canloseeditrights request within the (extended) timeout.
 * It then continues the edit-rights switch on the document connection in timeout state.
 */
package com.calralia.office.realtime.impl;

import com.calralia.log.LogFactory;
import com.calralia.realtime.packet.ID;
import com.calralia.session.Session;

import java.lang.ref.WeakReference;

import org.apache.commons.logging.Log;

public class PrepareLosingEditRightsTimeoutRunnable implements Runnable {
    final protected static Log LOG = LogFactory.getLog(PrepareLosingEditRightsTimeoutRunnable.class);

    /**
     * Held weakly so the scheduled task does not keep the connection reachable; run does nothing
     * if the connection has been collected or disposed.
     */
    private final WeakReference<DocumentConnection> m_connection;
    private final Session  m_session;
    private final ID       m_fromId;

    public PrepareLosingEditRightsTimeoutRunnable(DocumentConnection connection, Session session, ID fromId) {
        m_connection = new WeakReference<>(connection);
        m_session = session;
        m_fromId = fromId;
    }
    @Override
    public void run() {
        LOG.debug("RT connection: RT handling waiting for answer [canloseeditrights]. (Extended) timeout reached, no answer from client or still busy: " + m_fromId.toString());

        // (extended) timeout reached: continue the switch of the edit rights with timeout state
        final DocumentConnection connection = m_connection.get();
        if (null != connection && !connection.isDisposed()) {
            // TM_SWITCH_EDITRIGHTS tells canLoseEditRights this is a timeout case;
            // Timeout.isTimeout is true for it.
            connection.canLoseEditRights(m_session, m_fromId, 0, Timeout.TM_SWITCH_EDITRIGHTS);
        }
    }
}
