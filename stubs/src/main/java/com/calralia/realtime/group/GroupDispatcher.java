// Stand-in for the middleware host's realtime GroupDispatcher: the members of one group, join and leave with their hooks, and relaying stanzas to the members.
package com.calralia.realtime.group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.calralia.exception.OXException;
import com.calralia.realtime.ComponentHandle;
import com.calralia.realtime.dispatch.RealtimeDispatcher;
import com.calralia.realtime.exception.RealtimeExceptionCodes;
import com.calralia.realtime.packet.ID;
import com.calralia.realtime.packet.Stanza;
import com.calralia.realtime.util.ActionHandler;
import com.calralia.realtime.util.ElementPath;

public class GroupDispatcher implements ComponentHandle {

    private static final Logger LOG = LoggerFactory.getLogger(GroupDispatcher.class);

    /**
     * A stanza with an element at one of these paths joins or leaves the group of its recipient.
     */
    public static final ElementPath JOIN = new ElementPath("group", "join");
    public static final ElementPath LEAVE = new ElementPath("group", "leave");

    private final ID id;
    private final ActionHandler handler;
    /** member to its stamp (the selector it joined with); its monitor guards the members, joined and disposed */
    private final Map<ID, String> members = new LinkedHashMap<>();
    private boolean joined;
    private boolean disposed;

    public GroupDispatcher(ID id, ActionHandler handler) {
        this.id = id;
        this.handler = handler;
    }

    public ID getId() {
        return id;
    }

    public boolean isMember(ID id) {
        synchronized (members) {
            return members.containsKey(id);
        }
    }

    public List<ID> getMembers() {
        synchronized (members) {
            return new ArrayList<>(members.keySet());
        }
    }

    /**
     * The selector the member joined with, which marks the messages it expects.
     */
    public String getStamp(ID id) {
        synchronized (members) {
            return members.get(id);
        }
    }

    /**
     * Joins or leaves the sender for a join or leave stanza; hands any other stanza of a member, of an internal
     * caller or of the group itself to the handler.
     */
    @Override
    public void process(Stanza stanza) throws OXException {
        ID from = stanza.getFrom();
        if (!stanza.filterPayloadElements(JOIN).isEmpty()) {
            join(from, stanza);
        } else if (!stanza.filterPayloadElements(LEAVE).isEmpty()) {
            leave(from, stanza);
        } else if (isMember(from) || from.isInternal() || from.equals(id)) {
            if (null != handler && !handler.callMethod(this, stanza)) {
                LOG.debug("No handler in group {} for the stanza from {}", id, from);
            }
        } else {
            throw RealtimeExceptionCodes.NOT_A_MEMBER.create(from);
        }
    }

    private void join(ID client, Stanza stanza) throws OXException {
        boolean first;
        synchronized (members) {
            if (members.containsKey(client)) {
                deliverTo(getWelcomeMessage(client), client);
                return;
            }
            first = !joined;
            joined = true;
            members.put(client, stanza.getSelector());
        }
        try {
            if (first) {
                firstJoined(client);
            }
            onJoin(client);
            onJoin(client, stanza);
        } catch (RuntimeException e) {
            LOG.warn("Group " + id + " refused the join of " + client, e);
            synchronized (members) {
                members.remove(client);
            }
            disposeIfEmpty(client);
            throw RealtimeExceptionCodes.JOIN_REFUSED.create(client);
        }
        deliverTo(getWelcomeMessage(client), client);
    }

    private void leave(ID client, Stanza stanza) throws OXException {
        if (!isMember(client)) {
            return;
        }
        beforeLeave(client);
        deliverTo(getSignOffMessage(client), client);
        synchronized (members) {
            members.remove(client);
        }
        try {
            onLeave(client);
            onLeave(client, stanza);
        } finally {
            disposeIfEmpty(client);
        }
    }

    private void disposeIfEmpty(ID lastClient) throws OXException {
        synchronized (members) {
            if (!members.isEmpty() || disposed) {
                return;
            }
            disposed = true;
        }
        RealtimeDispatcher dispatcher = RealtimeDispatcher.get();
        if (null != dispatcher) {
            dispatcher.removeGroup(id, this);
        }
        onDispose(lastClient);
    }

    private void deliverTo(Stanza stanza, ID client) throws OXException {
        if (null != stanza) {
            if (null == stanza.getTo()) {
                stanza.setTo(client);
            }
            send(stanza);
        }
    }

    /**
     * Sends the stanza to every member except the given ones.
     */
    public void relayToAll(Stanza stanza, ID... except) throws OXException {
        List<ID> excluded = Arrays.asList(except);
        for (ID member : getMembers()) {
            if (!excluded.contains(member)) {
                relayToID(stanza, member);
            }
        }
    }

    public void relayToAllExceptSender(Stanza stanza) throws OXException {
        relayToAll(stanza, stanza.getFrom());
    }

    /**
     * Sends the stanza to every member except the sender of the stanza it answers; the answer keeps its tracer.
     */
    public void relayToAllExceptSender(Stanza stanza, Stanza inResponseTo) throws OXException {
        if (null == stanza.getTracer()) {
            stanza.setTracer(inResponseTo.getTracer());
        }
        relayToAll(stanza, inResponseTo.getFrom());
    }

    public void relayToID(Stanza stanza, ID to) throws OXException {
        RealtimeDispatcher dispatcher = RealtimeDispatcher.get();
        if (null == dispatcher) {
            throw RealtimeExceptionCodes.NO_SUCH_GROUP.create(id);
        }
        dispatcher.deliver(stanza, to);
    }

    /**
     * Sends the stanza to its recipient.
     */
    public void send(Stanza stanza) throws OXException {
        if (null == stanza.getTo()) {
            throw RealtimeExceptionCodes.INVALID_STANZA.create("no recipient");
        }
        relayToID(stanza, stanza.getTo());
    }

    protected void firstJoined(ID id) {
    }

    protected void onJoin(ID id) {
    }

    protected void onJoin(ID id, Stanza stanza) {
    }

    protected void beforeLeave(ID id) {
    }

    protected void onLeave(ID id) {
    }

    protected void onLeave(ID id, Stanza stanza) {
    }

    protected void onDispose(ID id) throws OXException {
    }

    /**
     * The message a client gets when it joined; none by default.
     */
    public Stanza getWelcomeMessage(ID onBehalfOf) {
        return null;
    }

    /**
     * The message a client gets when it left; none by default.
     */
    public Stanza getSignOffMessage(ID onBehalfOf) {
        return null;
    }
}
