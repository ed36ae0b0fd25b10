// Stand-in for the middleware host's SessiondService: looks up the sessions of signed-in users.
package com.calralia.sessiond;

import com.calralia.session.Session;

public interface SessiondService {

    Session getSession(String sessionId);
}
