package com.calralia.office.tools.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the authentication codes of encrypted documents a user has opened, per context, user and file, so that later
 * requests on the same document (its images, for example) can decrypt it too.
 */
public class AuthorizationCache {

    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();

    private AuthorizationCache() {
    }

    public static void addKey(String contextId, String userId, String fileId, String authCode) {
        KEYS.put(key(contextId, userId, fileId), authCode);
    }

    public static void removeKey(String contextId, String userId, String fileId) {
        KEYS.remove(key(contextId, userId, fileId));
    }

    /**
     * Keeps the code while the user's client is in the realtime document (until {@link #removePersistentKey}).
     */
    public static void addPersistentKey(String contextId, String userId, String fileId, String authCode) {
        addKey(contextId, userId, fileId, authCode);
    }

    public static void removePersistentKey(String contextId, String userId, String fileId) {
        removeKey(contextId, userId, fileId);
    }

    /**
     * @return the code, or null when the user has not opened the file with one
     */
    public static String getKey(String contextId, String userId, String fileId) {
        return KEYS.get(key(contextId, userId, fileId));
    }

    private static String key(String contextId, String userId, String fileId) {
        return contextId + "/" + userId + "/" + fileId;
    }
}
