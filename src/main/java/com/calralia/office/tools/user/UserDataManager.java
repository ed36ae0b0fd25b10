package com.calralia.office.tools.user;

import com.calralia.realtime.packet.ID;

import java.util.HashMap;

import org.apache.commons.lang3.Validate;

public class UserDataManager {

    private final HashMap<String, UserData> userDataMap = new HashMap<String, UserData>();

    private UserData lastUserData = null;
    private String   lastUserKey = null;

    public UserDataManager() {
        super();
    }

    public synchronized boolean hasUserData(ID id) {
        Validate.notNull(id);
        final String userKey = id.toString();
        // The map lookup is case-sensitive, but the fallback to the last removed user ignores
        // case; as in getUserData, it applies only while no user is registered.
        return userDataMap.containsKey(userKey) || (userDataMap.isEmpty() && userKey.equalsIgnoreCase(lastUserKey));
    }

    final public synchronized UserData getUserData(ID id) {
        Validate.notNull(id);
        final String userKey = id.toString();
        // While any user is registered, only the map answers, so the last removed user is never
        // returned then.
        if(!userDataMap.isEmpty()) {
            return userDataMap.get(userKey);
        }
        if(userKey.equalsIgnoreCase(lastUserKey)) {
            return lastUserData;
        }
        return null;
    }

    public synchronized void addUser(ID id, UserData userData) {
        Validate.notNull(id);
        // Adding an id that is already present replaces its data.
        userDataMap.put(id.toString(), userData);
    }

    public synchronized void removeUser(ID id) {
        Validate.notNull(id);
        final UserData userData = userDataMap.remove(id.toString());
        // keep the data of the last removed user while no other user is present
        if(userDataMap.isEmpty() && (null != userData)) {
            lastUserData = userData;
            lastUserKey = id.toString();
        }
    }
}
