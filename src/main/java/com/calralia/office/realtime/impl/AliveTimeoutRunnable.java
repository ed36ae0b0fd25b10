package com.calralia.office.realtime.impl;

import com.calralia.log.LogFactory;
import com.calralia.realtime.packet.ID;
import com.calralia.session.Session;

import java.lang.ref.WeakReference;

import org.apache.commons.logging.Log;

/**
 * Runs periodically while edit rights are being switched: when the editor sent no alive message (see
 * {@link #resetTime()}) within the timeout, the switch continues as if the editor could lose its rights.
 */
public class AliveTimeoutRunnable implements Runnable {

    private static final Log LOG = LogFactory.getLog(AliveTimeoutRunnable.class);

    private final WeakReference<DocumentConnection> m_connection;
    private final Session m_session;
    private final ID m_editorId;
    private final int m_timeout;
    private volatile long m_lastAlive = System.currentTimeMillis();

    public AliveTimeoutRunnable(DocumentConnection connection, Session session, ID editorId, int timeoutMillis) {
        m_connection = new WeakReference<>(connection);
        m_session = session;
        m_editorId = editorId;
        m_timeout = timeoutMillis;
    }

    /**
     * The editor is alive: the timeout starts again.
     */
    public void resetTime() {
        m_lastAlive = System.currentTimeMillis();
    }

    @Override
    public void run() {
        if ((System.currentTimeMillis() - m_lastAlive) >= m_timeout) {
            final DocumentConnection connection = m_connection.get();
            if ((null != connection) && !connection.isDisposed()) {
                LOG.debug("RT connection: no alive message from editor " + m_editorId + " within " + m_timeout + "ms");
                connection.canLoseEditRights(m_session, m_editorId, 0, Timeout.TM_NO_ALIVE_DURING_SWITCH_EDITRIGHTS);
            }
        }
    }
}
