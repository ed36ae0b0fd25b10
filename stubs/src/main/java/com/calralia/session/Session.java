// Stand-in for the middleware host's Session: a signed-in user's session.
package com.calralia.session;

public interface Session {

    String getSessionID();

    int getContextId();

    int getUserId();

    String getLogin();
}
