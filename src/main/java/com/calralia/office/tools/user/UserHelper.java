package com.calralia.office.tools.user;

import com.calralia.groupware.ldap.User;

/**
 * Names of users as the clients show them.
 */
public class UserHelper {

    private UserHelper() {
    }

    /**
     * The display name, "" for no user.
     */
    public static String getFullName(User user) {
        return ((null == user) || (null == user.getDisplayName())) ? "" : user.getDisplayName();
    }
}
