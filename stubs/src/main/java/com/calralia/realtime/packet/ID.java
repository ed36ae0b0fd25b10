// Stand-in for the middleware host's realtime ID: the address of a realtime client, group or internal caller, protocol://user@context/resource.
package com.calralia.realtime.packet;

import java.io.Serializable;

import com.calralia.exception.OXException;
import com.calralia.realtime.dispatch.RealtimeDispatcher;
import com.calralia.tools.session.ServerSession;

public class ID implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The protocol of the IDs a request from inside the server is sent from.
     */
    public static final String INTERNAL = "internal";

    private final String id;
    private final String protocol;
    private final String user;
    private final String context;
    private final String resource;

    /**
     * Parses protocol://user@context/resource; an authority without '@' is the context alone (group IDs).
     */
    public ID(String id) {
        this.id = id;
        String rest = id;
        int sep = rest.indexOf("://");
        protocol = sep < 0 ? null : rest.substring(0, sep);
        rest = sep < 0 ? rest : rest.substring(sep + 3);
        int slash = rest.indexOf('/');
        resource = slash < 0 ? null : rest.substring(slash + 1);
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        int at = authority.indexOf('@');
        user = at < 0 ? null : authority.substring(0, at);
        context = at < 0 ? authority : authority.substring(at + 1);
    }

    public ID(String protocol, String user, String context, String resource) {
        this(protocol + "://" + (null == user ? "" : user + "@") + context + "/" + resource);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUser() {
        return user;
    }

    public String getContext() {
        return context;
    }

    public String getResource() {
        return resource;
    }

    public boolean isInternal() {
        return INTERNAL.equals(protocol);
    }

    /**
     * The session of the client this ID addresses.
     *
     * @throws OXException when no signed-in session belongs to this ID
     */
    public ServerSession toSession() throws OXException {
        RealtimeDispatcher dispatcher = RealtimeDispatcher.get();
        ServerSession session = null == dispatcher ? null : dispatcher.getSession(this);
        if (null == session) {
            throw new OXException("No session for realtime ID " + id);
        }
        return session;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ID) && id.equals(((ID) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
