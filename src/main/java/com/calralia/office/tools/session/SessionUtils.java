package com.calralia.office.tools.session;

import com.calralia.groupware.ldap.User;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;
import com.calralia.sessiond.SessiondService;
import com.calralia.tools.session.ServerSession;

/**
 * Reads the user of a session.
 */
public class SessionUtils {

    private SessionUtils() {
    }

    public static int getUserId(Session session) {
        return session.getUserId();
    }

    /**
     * The user of the session; a session that is no server session is looked up as one through the
     * SessiondService of the given lookup (the registry's when null).
     *
     * @return the user, or null when the session is unknown
     */
    public static User getUserInfo(Session session, ServiceLookup services) {
        Session serverSession = session;
        if (!(serverSession instanceof ServerSession)) {
            SessiondService sessiond = (null != services ? services : ServiceLookupRegistry.get()).getService(SessiondService.class);
            serverSession = null == sessiond ? null : sessiond.getSession(session.getSessionID());
        }
        return serverSession instanceof ServerSession ? ((ServerSession) serverSession).getUser() : null;
    }

    public static String getUserIdString(Session session) {
        return String.valueOf(session.getUserId());
    }

    public static String getContextIdString(Session session) {
        return String.valueOf(session.getContextId());
    }

    public static String getUserDisplayName(Session session, ServiceLookup services) {
        return getUserInfo(session, services).getDisplayName();
    }
}
