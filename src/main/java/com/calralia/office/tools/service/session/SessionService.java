package com.calralia.office.tools.service.session;

import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.session.Session;
import com.calralia.sessiond.SessiondService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The sessions of the users, by session id, from the host's session service.
 */
@Service
@RegisteredService
public class SessionService {

    @Autowired
    private SessiondService sessiondService;

    /**
     * The session of the id, or null for an unknown or expired one.
     */
    public Session getSession(String sessionId) {
        return (sessionId == null) ? null : sessiondService.getSession(sessionId);
    }
}
