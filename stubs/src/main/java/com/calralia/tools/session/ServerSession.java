// Stand-in for the middleware host's ServerSession: the session an AJAX action runs in.
package com.calralia.tools.session;

import com.calralia.groupware.contexts.Context;
import com.calralia.groupware.ldap.User;
import com.calralia.groupware.userconfiguration.UserConfiguration;
import com.calralia.session.Session;

public interface ServerSession extends Session {

    User getUser();

    Context getContext();

    UserConfiguration getUserConfiguration();
}
