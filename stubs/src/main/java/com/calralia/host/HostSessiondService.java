// Stand-in for the middleware host program: its plain sign-in against the users of the settings file and its SessiondService.
package com.calralia.host;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.calralia.config.ConfigurationService;
import com.calralia.groupware.contexts.Context;
import com.calralia.groupware.ldap.User;
import com.calralia.groupware.userconfiguration.UserConfiguration;
import com.calralia.sessiond.SessiondService;
import com.calralia.tools.session.ServerSession;

public class HostSessiondService implements SessiondService {

    private final ConfigurationService config;

    private final Map<String, ServerSession> sessions = new ConcurrentHashMap<>();

    public HostSessiondService(ConfigurationService config) {
        this.config = config;
    }

    /**
     * Signs in a user listed in the settings as host.user.&lt;name&gt;.password/.id/.context.
     *
     * @return the new session, or null when the user is unknown or the password is wrong
     */
    public ServerSession login(String name, String password) {
        String prefix = "host.user." + name + ".";
        String expected = config.getProperty(prefix + "password");
        if (null == name || null == expected || !expected.equals(password)) {
            return null;
        }
        ServerSession session = new HostSession(UUID.randomUUID().toString().replace("-", ""),
            config.getIntProperty(prefix + "context", 0), config.getIntProperty(prefix + "id", 0), name,
            config.getProperty(prefix + "displayName", name), config.getProperty(prefix + "language", "en_US"),
            Boolean.parseBoolean(config.getProperty(prefix + "guest", "false")));
        sessions.put(session.getSessionID(), session);
        return session;
    }

    @Override
    public ServerSession getSession(String sessionId) {
        return null == sessionId ? null : sessions.get(sessionId);
    }

    static class HostSession implements ServerSession {

        private final String sessionId;
        private final int contextId;
        private final int userId;
        private final String login;
        private final User user;

        HostSession(String sessionId, int contextId, int userId, String login, String displayName, String language, boolean guest) {
            this.sessionId = sessionId;
            this.contextId = contextId;
            this.userId = userId;
            this.login = login;
            this.user = new User() {

                @Override
                public int getId() {
                    return userId;
                }

                @Override
                public String getDisplayName() {
                    return displayName;
                }

                @Override
                public String getPreferredLanguage() {
                    return language;
                }

                @Override
                public boolean isGuest() {
                    return guest;
                }
            };
        }

        @Override
        public User getUser() {
            return user;
        }

        @Override
        public Context getContext() {
            return () -> contextId;
        }

        @Override
        public UserConfiguration getUserConfiguration() {
            return () -> userId;
        }

        @Override
        public String getSessionID() {
            return sessionId;
        }

        @Override
        public int getContextId() {
            return contextId;
        }

        @Override
        public int getUserId() {
            return userId;
        }

        @Override
        public String getLogin() {
            return login;
        }
    }
}
