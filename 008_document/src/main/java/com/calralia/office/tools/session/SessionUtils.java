package com.calralia.office.tools.session;

import com.calralia.groupware.ldap.User;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;
import com.calralia.tools.session.ServerSession;

/**
 * The user behind a session.
 */
public class SessionUtils {

    private SessionUtils() {
    }

    public static int getUserId(Session session) {
        return session.getUserId();
    }

    /**
     * @return the user of a server session, or null for any other session
     */
    public static User getUserInfo(Session session, ServiceLookup servicesDEPRECATED) {
        return (session instanceof ServerSession) ? ((ServerSession) session).getUser() : null;
    }
}
