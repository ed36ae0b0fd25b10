package com.calralia.office.realtime.impl;

import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.user.UserData;
import com.calralia.realtime.packet.ID;
import com.calralia.session.Session;

/**
 * The thread body of a rename on a storage without persistent ids: saves the pending operations as the editor, then
 * renames the document and tells the clients to reload it.
 */
public class FlushDocumentRenameRunnable implements Runnable {

    private final DocumentConnection m_connection;
    private final Session m_session;
    private final ID m_editorId;
    private final UserData m_userData;
    private final String m_newFileName;

    public FlushDocumentRenameRunnable(DocumentConnection connection, Session session, ID editorId, UserData userData, String newFileName) {
        m_connection = connection;
        m_session = session;
        m_editorId = editorId;
        m_userData = userData;
        m_newFileName = newFileName;
    }

    @Override
    public void run() {
        final ErrorCode errorCode = m_connection.flushDocument(m_session, m_userData, false, false, false, true, false);
        m_connection.completeAsyncRename(m_session, m_editorId, m_userData, m_newFileName, errorCode);
    }
}
