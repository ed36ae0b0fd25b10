// Stand-in for the middleware host's User: the signed-in user's name and language.
package com.calralia.groupware.ldap;

public interface User {

    int getId();

    String getDisplayName();

    String getPreferredLanguage();
}
