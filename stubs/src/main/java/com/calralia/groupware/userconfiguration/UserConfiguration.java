// Stand-in for the middleware host's UserConfiguration: the modules a user may use (all of them on this host).
package com.calralia.groupware.userconfiguration;

public interface UserConfiguration {

    int getUserId();
}
