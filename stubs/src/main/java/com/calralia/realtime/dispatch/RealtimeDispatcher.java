// Stand-in for the middleware host's realtime transport: routes stanzas between clients, the groups that registered components create, and internal callers.
package com.calralia.realtime.dispatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.calralia.conversion.simple.SimplePayloadConverter;
import com.calralia.exception.OXException;
import com.calralia.realtime.Asynchronous;
import com.calralia.realtime.Component;
import com.calralia.realtime.ComponentHandle;
import com.calralia.realtime.cleanup.GlobalRealtimeCleanup;
import com.calralia.realtime.exception.RealtimeExceptionCodes;
import com.calralia.realtime.group.GroupDispatcher;
import com.calralia.realtime.packet.ID;
import com.calralia.realtime.packet.Message;
import com.calralia.realtime.packet.Stanza;
import com.calralia.realtime.payload.PayloadElement;
import com.calralia.realtime.payload.PayloadTree;
import com.calralia.realtime.payload.PayloadTreeNode;
import com.calralia.realtime.util.Duration;
import com.calralia.session.Session;
import com.calralia.sessiond.SessiondService;
import com.calralia.tools.session.ServerSession;

public class RealtimeDispatcher implements GlobalRealtimeCleanup {

    private static final Logger LOG = LoggerFactory.getLogger(RealtimeDispatcher.class);

    /** The format of payload data that goes over the wire as it is. */
    public static final String JSON = "json";

    /** Groups of component c are addressed as synthetic.c://&lt;context&gt;/&lt;resource&gt;. */
    public static final String GROUP_PROTOCOL = "synthetic.";

    private static volatile RealtimeDispatcher current;

    private final SessiondService sessiond;
    private final Map<String, Component> components = new ConcurrentHashMap<>();
    /** converters by "input>output" format */
    private final Map<String, SimplePayloadConverter> converters = new ConcurrentHashMap<>();
    private final Map<ID, Group> groups = new ConcurrentHashMap<>();
    private final Map<ID, Client> clients = new ConcurrentHashMap<>();
    private final Map<ID, CompletableFuture<Stanza>> requests = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(daemon("realtime-async"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("realtime-inactivity"));

    private static class Group {
        final ComponentHandle handle;
        final ReentrantLock lock = new ReentrantLock();

        Group(ComponentHandle handle) {
            this.handle = handle;
        }
    }

    private static class Client {
        volatile String sessionId;
        volatile long lastSeen = System.currentTimeMillis();
        volatile Duration noticed = Duration.NONE;
        /** stanzas in their wire form, written when they were sent */
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    }

    /**
     * Starts the transport; it is the one {@link #get()} returns until it stops.
     */
    public RealtimeDispatcher(SessiondService sessiond) {
        this.sessiond = sessiond;
        current = this;
        timer.scheduleWithFixedDelay(this::noticeInactivity, 5, 5, TimeUnit.SECONDS);
    }

    public static RealtimeDispatcher get() {
        return current;
    }

    public void stop() {
        timer.shutdownNow();
        executor.shutdown();
        if (current == this) {
            current = null;
        }
    }

    /**
     * Picks up the components and payload converters registered in the given framework, now and later.
     */
    public void track(BundleContext context) throws InvalidSyntaxException {
        String filter = "(|(objectClass=" + Component.class.getName() + ")(objectClass=" + SimplePayloadConverter.class.getName() + "))";
        context.addServiceListener(event -> {
            ServiceReference<?> ref = event.getServiceReference();
            if (event.getType() == ServiceEvent.REGISTERED) {
                added(context.getService(ref));
            } else if (event.getType() == ServiceEvent.UNREGISTERING) {
                removed(context.getService(ref));
                context.ungetService(ref);
            }
        }, filter);
        ServiceReference<?>[] refs = context.getServiceReferences((String) null, filter);
        for (ServiceReference<?> ref : null == refs ? new ServiceReference<?>[0] : refs) {
            added(context.getService(ref));
        }
    }

    private void added(Object service) {
        if (service instanceof Component) {
            components.put(((Component) service).getId(), (Component) service);
            LOG.info("Realtime component {} registered", ((Component) service).getId());
        }
        if (service instanceof SimplePayloadConverter) {
            SimplePayloadConverter converter = (SimplePayloadConverter) service;
            converters.put(converter.getInputFormat() + ">" + converter.getOutputFormat(), converter);
        }
    }

    private void removed(Object service) {
        if (service instanceof Component) {
            components.remove(((Component) service).getId(), service);
        }
        if (service instanceof SimplePayloadConverter) {
            SimplePayloadConverter converter = (SimplePayloadConverter) service;
            converters.remove(converter.getInputFormat() + ">" + converter.getOutputFormat(), converter);
        }
    }

    /**
     * The session of a client that connected, or null.
     */
    public ServerSession getSession(ID id) {
        Client client = clients.get(id);
        Session session = null == client ? null : sessiond.getSession(client.sessionId);
        return session instanceof ServerSession ? (ServerSession) session : null;
    }

    /**
     * A client of the given session comes in: its ID is ox://&lt;user&gt;@&lt;context&gt;/&lt;resource&gt;. It counts as active
     * from now on; the groups it is a member of hear that, when it was noticed as inactive before.
     */
    public ID connect(ServerSession session, String resource) {
        ID id = new ID("ox", String.valueOf(session.getUserId()), String.valueOf(session.getContextId()), resource);
        Client client = clients.computeIfAbsent(id, key -> new Client());
        client.sessionId = session.getSessionID();
        client.lastSeen = System.currentTimeMillis();
        if (!Duration.NONE.equals(client.noticed)) {
            client.noticed = Duration.NONE;
            notice(id, Duration.NONE);
        }
        return id;
    }

    /**
     * Hands a client's stanza to the group it is addressed to; a join creates the group through the component named
     * by the address, when the group is not open yet.
     */
    public void send(Stanza stanza) throws OXException {
        ID to = stanza.getTo();
        Group group = null == to ? null : groups.get(to);
        if (null == group) {
            if (null == to || stanza.filterPayloadElements(GroupDispatcher.JOIN).isEmpty()) {
                throw RealtimeExceptionCodes.NO_SUCH_GROUP.create(to);
            }
            String protocol = to.getProtocol();
            Component component = null == protocol || !protocol.startsWith(GROUP_PROTOCOL) ? null : components.get(protocol.substring(GROUP_PROTOCOL.length()));
            if (null == component) {
                throw RealtimeExceptionCodes.NO_SUCH_COMPONENT.create(to);
            }
            synchronized (groups) {
                group = groups.get(to);
                if (null == group) {
                    group = new Group(component.create(to));
                    groups.put(to, group);
                }
            }
        }
        process(group, stanza);
    }

    /**
     * Sends a stanza from inside the server to the open group of the given resource ID and waits for the stanza the
     * group sends back to the sender.
     *
     * @throws OXException NO_SUCH_GROUP when no group of that resource is open, NO_ANSWER when none came in time
     */
    public Stanza request(String resourceId, Stanza stanza, long timeoutMillis) throws OXException {
        ID groupId = null;
        for (ID id : groups.keySet()) {
            if (id.getResource() != null && id.getResource().equals(resourceId)) {
                groupId = id;
            }
        }
        Group group = null == groupId ? null : groups.get(groupId);
        if (null == group) {
            throw RealtimeExceptionCodes.NO_SUCH_GROUP.create(resourceId);
        }
        ID from = null != stanza.getFrom() && stanza.getFrom().isInternal() ? stanza.getFrom() : new ID(ID.INTERNAL, null, groupId.getContext(), UUID.randomUUID().toString());
        stanza.setFrom(from);
        stanza.setTo(groupId);
        CompletableFuture<Stanza> answer = new CompletableFuture<>();
        requests.put(from, answer);
        try {
            process(group, stanza);
            return answer.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw RealtimeExceptionCodes.NO_ANSWER.create(groupId);
        } catch (InterruptedException | ExecutionException e) {
            throw new OXException(e);
        } finally {
            requests.remove(from);
        }
    }

    /**
     * Delivers a stanza to one recipient: a waiting internal caller, or the queue of a client.
     */
    public void deliver(Stanza stanza, ID to) throws OXException {
        CompletableFuture<Stanza> waiting = requests.get(to);
        if (null != waiting) {
            waiting.complete(stanza);
            return;
        }
        Client client = clients.get(to);
        if (null == client) {
            LOG.debug("Dropped a stanza to the unknown recipient {}", to);
            return;
        }
        client.queue.add(toJSON(stanza, to).toString());
    }

    /**
     * The stanzas queued for a client; waits up to the given time for the first one.
     */
    public JSONArray fetch(ID id, long waitMillis) throws InterruptedException {
        JSONArray stanzas = new JSONArray();
        Client client = clients.get(id);
        if (null != client) {
            List<String> drained = new ArrayList<>();
            String first = waitMillis > 0 ? client.queue.poll(waitMillis, TimeUnit.MILLISECONDS) : client.queue.poll();
            if (null != first) {
                drained.add(first);
                client.queue.drainTo(drained);
            }
            drained.forEach(stanza -> stanzas.put(new JSONObject(stanza)));
        }
        return stanzas;
    }

    /**
     * Called by a group that lost its last member.
     */
    public void removeGroup(ID id, ComponentHandle handle) {
        groups.computeIfPresent(id, (key, group) -> group.handle == handle ? null : group);
    }

    /**
     * One stanza at a time per group. A leave runs on a thread of its own when the group's sign-off hook is
     * {@link Asynchronous}.
     */
    private void process(Group group, Stanza stanza) throws OXException {
        if (!stanza.filterPayloadElements(GroupDispatcher.LEAVE).isEmpty() && signsOffAsynchronously(group.handle)) {
            executor.execute(() -> {
                try {
                    processLocked(group, stanza);
                } catch (Exception e) {
                    LOG.warn("Leave of " + stanza.getFrom() + " failed", e);
                }
            });
        } else {
            processLocked(group, stanza);
        }
    }

    private static void processLocked(Group group, Stanza stanza) throws OXException {
        group.lock.lock();
        try {
            group.handle.process(stanza);
        } finally {
            group.lock.unlock();
        }
    }

    private static boolean signsOffAsynchronously(ComponentHandle handle) {
        try {
            return handle.getClass().getMethod("getSignOffMessage", ID.class).isAnnotationPresent(Asynchronous.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Tells the groups of each client that reached a further step of inactivity.
     */
    private void noticeInactivity() {
        long now = System.currentTimeMillis();
        clients.forEach((id, client) -> {
            Duration reached = Duration.reached(now - client.lastSeen);
            if (!Duration.NONE.equals(reached) && !reached.equals(client.noticed)) {
                client.noticed = reached;
                notice(id, reached);
            }
        });
    }

    private void notice(ID client, Duration duration) {
        for (Map.Entry<ID, Group> entry : groups.entrySet()) {
            ComponentHandle handle = entry.getValue().handle;
            if (handle instanceof GroupDispatcher && ((GroupDispatcher) handle).isMember(client)) {
                Message notice = new Message();
                notice.setFrom(entry.getKey());
                notice.setTo(entry.getKey());
                notice.addPayload(new PayloadTree(PayloadTreeNode.builder()
                    .withPayload(new PayloadElement(null, JSON, "com.calralia.realtime", "inactivityNotice"))
                    .withChild(PayloadTreeNode.builder().withPayload(new PayloadElement(client, ID.class.getName(), "com.calralia.realtime", "client")).build())
                    .withChild(PayloadTreeNode.builder().withPayload(new PayloadElement(duration, Duration.class.getName(), "com.calralia.realtime.client", "inactivity")).build())
                    .build()));
                try {
                    processLocked(entry.getValue(), notice);
                } catch (Exception e) {
                    LOG.warn("Inactivity notice for " + client + " failed in group " + entry.getKey(), e);
                }
            }
        }
    }

    /**
     * A stanza for the wire: from, to, selector, tracer and payloads, each payload {namespace, element, data,
     * payloads}; data of a format other than json goes through the registered converter to json.
     */
    public JSONObject toJSON(Stanza stanza, ID to) throws OXException {
        JSONObject json = new JSONObject();
        if (null != stanza.getFrom()) {
            json.put("from", stanza.getFrom().toString());
        }
        json.put("to", to.toString());
        if (null != stanza.getSelector()) {
            json.put("selector", stanza.getSelector());
        }
        if (null != stanza.getTracer()) {
            json.put("tracer", stanza.getTracer());
        }
        JSONArray payloads = new JSONArray();
        for (PayloadTree tree : stanza.getPayloadTrees()) {
            payloads.put(toJSON(tree.getRoot()));
        }
        return json.put("payloads", payloads);
    }

    private JSONObject toJSON(PayloadTreeNode node) throws OXException {
        PayloadElement element = node.getPayloadElement();
        JSONObject json = new JSONObject().put("namespace", element.getNamespace()).put("element", element.getElementName());
        Object data = element.getData();
        SimplePayloadConverter converter = converters.get(element.getFormat() + ">" + JSON);
        if (null == data) {
            data = JSONObject.NULL;
        } else if (null != converter) {
            data = converter.convert(data);
        } else if (data instanceof Duration) {
            data = ((Duration) data).getValueInS();
        } else if (!(data instanceof JSONObject || data instanceof JSONArray || data instanceof String || data instanceof Number || data instanceof Boolean)) {
            data = data.toString();
        }
        json.put("data", data);
        if (!node.getChildren().isEmpty()) {
            JSONArray children = new JSONArray();
            for (PayloadTreeNode child : node.getChildren()) {
                children.put(toJSON(child));
            }
            json.put("payloads", children);
        }
        return json;
    }

    /**
     * A client's stanza from the wire, in the form {@link #toJSON(Stanza, ID)} writes (without from: the client
     * sends it); data with a format other than json goes through the registered converter from json.
     */
    public Stanza fromJSON(JSONObject json, ID from) throws OXException {
        if (!json.hasAndNotNull("to")) {
            throw RealtimeExceptionCodes.INVALID_STANZA.create("no recipient");
        }
        Message stanza = new Message();
        stanza.setFrom(from);
        stanza.setTo(new ID(json.getString("to")));
        stanza.setSelector(json.hasAndNotNull("selector") ? json.getString("selector") : null);
        stanza.setTracer(json.hasAndNotNull("tracer") ? json.getString("tracer") : null);
        JSONArray payloads = json.optJSONArray("payloads");
        for (int i = 0; null != payloads && i < payloads.length(); i++) {
            stanza.addPayload(new PayloadTree(fromJSON(payloads.getJSONObject(i))));
        }
        return stanza;
    }

    private PayloadTreeNode fromJSON(JSONObject json) throws OXException {
        if (!json.hasAndNotNull("namespace") || !json.hasAndNotNull("element")) {
            throw RealtimeExceptionCodes.INVALID_STANZA.create("a payload needs namespace and element");
        }
        String format = json.optString("format", JSON);
        Object data = json.hasAndNotNull("data") ? json.get("data") : null;
        if (!JSON.equals(format) && null != data) {
            SimplePayloadConverter converter = converters.get(JSON + ">" + format);
            if (null == converter) {
                throw RealtimeExceptionCodes.INVALID_STANZA.create("unknown payload format " + format);
            }
            data = converter.convert(data);
        }
        PayloadTreeNode.Builder builder = PayloadTreeNode.builder().withPayload(new PayloadElement(data, format, json.getString("namespace"), json.getString("element")));
        JSONArray children = json.optJSONArray("payloads");
        for (int i = 0; null != children && i < children.length(); i++) {
            builder.withChild(fromJSON(children.getJSONObject(i)));
        }
        return builder.build();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
