/*
 * Drives the host's doc proxy registry and proxies the way a browser channel would: it joins and
 * opens through the registry, sends requests through the proxies, calls the emergency leave and
 * the sync request, and reads the broker's topics. The setup starts one host with a broker, logs
 * in once and subscribes a JMS connection to four topics, whose messages all land in one shared
 * queue. Each proxy hands its responses to a queue the test supplies, and helper methods pick the
 * next message of a wanted type from these queues, skipping the others.
 */
package com.calralia.office.rt2.core.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import com.calralia.exception.OXException;
import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.documents.access.DocRequester;
import com.calralia.office.documents.access.impl.DocumentNotFoundException;
import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.RT2MessageFactory;
import com.calralia.office.rt2.protocol.value.RT2AdminIdType;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocTypeType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.rt2.protocol.value.RT2FileIdType;
import com.calralia.office.rt2.protocol.value.RT2FolderIdType;
import com.calralia.office.rt2.protocol.value.RT2MessageType;
import com.calralia.office.rt2.protocol.value.RT2SessionIdType;
import com.codahale.metrics.MetricRegistry;

/**
 * The doc proxies of the running host, driven as the browser channel would drive them, the rt2 AJAX module's
 * emergency leave, the sync request of DocRequester, and the JMS templates with and without time to live.
 */
class RT2DocProxyTest {

    /**
     * Wait in milliseconds for each poll of a queue and each response future.
     */
    private static final long TIMEOUT = 10000;

    @TempDir
    static Path dir;
    static OfficeHost host;
    static String session;
    static RT2DocProxyRegistry registry;
    static javax.jms.Connection jms;
    /**
     * Messages of all four subscribed topics in arrival order; topicMessage filters them by topic
     * and property.
     */
    static final BlockingQueue<Message> topics = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        int port = TestHost.freePort();
        host = TestHost.startWithBroker(dir, "rt2proxytest", port);
        // The host's proxy registry, looked up once and used by every test.
        registry = service(RT2DocProxyRegistry.class);
        session = api("login?action=login&name=anna&password=anna").getString("session");
        jms = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
        Session jmsSession = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Each consumer adds the raw JMS message to topics; delivery begins when jms.start is
        // called below.
        for (String topic : new String[] { "loggingDocProcDisposed-Topic", "loggingErrorOccured-Topic", "admin-Topic", "clientResponse-Topic" }) {
            jmsSession.createConsumer(new ActiveMQTopic(topic)).setMessageListener(topics::add);
        }
        jms.start();
    }

    @AfterAll
    static void stop() throws Exception {
        jms.close();
        host.stop();
    }

    @Test
    void twoClientsThroughTheirProxiesAndAnEmergencyLeave() throws Exception {
        String doc = UUID.randomUUID().toString();
        // A new empty text document in folder 3; its file id is what both clients open.
        String fileId = api("office?action=createdefaultdocument&session=" + session + "&target_folder_id=3&document_type=text&target_filename=Proxy")
            .getJSONObject("data").getJSONObject("file").getString("id");
        BlockingQueue<RT2Message> c1 = new LinkedBlockingQueue<>();
        BlockingQueue<RT2Message> c2 = new LinkedBlockingQueue<>();
        // After join and open, the proxy is in the open state and online.
        RT2DocProxy p1 = joinAndOpen("c1", doc, fileId, c1);
        assertEquals(EDocProxyState.E_OPEN, p1.getState());
        assertTrue(p1.getConnectionState().isOnline());
        // The open response also reaches the client's queue; its osn is the starting point for the
        // operations below.
        int osn = next(c1, RT2MessageType.RESPONSE_OPEN_DOC).getBody().getInt("osn");
        RT2DocProxy p2 = joinAndOpen("c2", doc, fileId, c2);

        // sendRequest returns a future of the processor's response; one operation moves the osn on
        // by one.
        RT2Message applied = p1.sendRequest(request(RT2MessageType.REQUEST_APPLY_OPS, "c1", doc, ops(osn, "insertParagraph"))).get(TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals(osn + 1, applied.getBody().getInt("osn"));
        assertEquals("insertParagraph", next(c2, RT2MessageType.BROADCAST_UPDATE).getBody().getJSONArray("operations").getJSONObject(0).getString("name"));

        // the sync data of the open document, through the client's proxy
        JSONObject sync = syncOf(doc, "c2");
        // The sync data reflect the applied operation, but the file is still at version 1 since
        // nothing was saved.
        assertEquals(osn + 1, sync.getInt("osn"));
        assertEquals("1", sync.getJSONObject("syncInfo").getString("fileVersion"));

        // the first client's page goes: its leave data are applied, the second client is told
        JSONObject left = api("rt2?action=emergencyleave&session=" + session + "&channel_uid=ch1&client_uid=c1&doc_uid=" + doc + "&leaveData="
            + URLEncoder.encode(ops(osn + 1, "insertText").toString(), StandardCharsets.UTF_8));
        // The leave data are one insertText operation at the next osn, URL-encoded as a query
        // parameter; c2 receives it as an update.
        assertEquals("emergency_leave_response", left.getJSONObject("data").getString("type"));
        assertEquals("insertText", next(c2, RT2MessageType.BROADCAST_UPDATE).getBody().getJSONArray("operations").getJSONObject(0).getString("name"));
        // The proxy that left is also removed from the registry.
        assertEquals(EDocProxyState.E_LEFT, p1.getState());
        assertNull(registry.getDocProxy(new RT2CliendUidType("c1"), new RT2DocUidType(doc)));
        // a sync request needs the client's proxy on this node
        assertThrows(OXException.class, () -> service(DocRequester.class).sendSyncRequest(new RT2DocUidType(doc), new RT2CliendUidType("c1")));

        // the proxy counts
        MetricRegistry metrics = service(MetricRegistry.class);
        // Counts are checked as lower bounds, not exact values, because the metric registry is
        // shared by all tests on this host.
        assertTrue(metrics.counter("MessageCounter.request.join").getCount() >= 2);
        assertTrue(metrics.counter("MessageCounter.response.leave").getCount() >= 1);
        assertTrue(metrics.timer("DocProxy.runtime.request.emergency_leave_request").getCount() >= 1);
        assertTrue(metrics.timer("DocProxy.runtime.response.join_response").getCount() >= 2);

        // the last client leaves: the disposed processor's log goes to its topic, the document is closed
        assertEquals(RT2MessageType.RESPONSE_LEAVE, p2.sendRequest(request(RT2MessageType.REQUEST_LEAVE, "c2", doc, null)).get(TIMEOUT, TimeUnit.MILLISECONDS).getType());
        assertEquals(doc, topicMessage("loggingDocProcDisposed-Topic", "doc_uid_header", doc).getStringProperty("doc_uid_header"));
        // With the document closed, the sync request is still accepted, but its future fails with
        // a not-found cause.
        ExecutionException closed = assertThrows(ExecutionException.class, () -> service(DocRequester.class).sendSyncRequest(new RT2DocUidType(doc), new RT2CliendUidType("c2")).get());
        assertInstanceOf(DocumentNotFoundException.class, closed.getCause());
    }

    @Test
    void errorsOfTheRequestsThroughProxies() throws Exception {
        // an emergency leave for a client without a proxy here, and one without leave data
        JSONObject unknown = api("rt2?action=emergencyleave&session=" + session + "&channel_uid=ch1&client_uid=nobody&doc_uid=nodoc&leaveData=%7B%7D");
        // The whole reply is shown if the check fails.
        assertTrue(unknown.getString("error").contains("no doc proxy"), unknown.toString());
        JSONObject missing = api("rt2?action=emergencyleave&session=" + session + "&channel_uid=ch1&client_uid=c1&doc_uid=nodoc");
        // Without leaveData, the module refuses the request with a missing-parameter error.
        assertEquals("Missing parameter: leaveData", missing.getString("error"));

        // a failed join drops the proxy; its error response also goes to the logging topic
        String doc = UUID.randomUUID().toString();
        RT2Message join = RT2MessageFactory.newMessage(RT2MessageType.REQUEST_JOIN, new RT2CliendUidType("c9"), new RT2DocUidType(doc));
        join.setSessionID(new RT2SessionIdType("no-such-session"));
        join.setDocType(new RT2DocTypeType("text"));
        BlockingQueue<RT2Message> received = new LinkedBlockingQueue<>();
        // The error response to the unknown session reaches the callback queue; afterwards the
        // proxy is left and unregistered.
        RT2DocProxy proxy = registry.sendJoinRequest(join, received::add);
        next(received, RT2MessageType.RESPONSE_GENERIC_ERROR);
        assertEquals(EDocProxyState.E_LEFT, proxy.getState());
        assertNull(registry.getDocProxy(new RT2CliendUidType("c9"), new RT2DocUidType(doc)));
        // The error is also published on the logging topic under the client's uid.
        assertNotNull(topicMessage("loggingErrorOccured-Topic", "client_uid_header", "c9"));
    }

    /**
     * The proxies' requests and the admin answers go with a time to live, the processors' responses without.
     */
    @Test
    void jmsTemplatesWithAndWithoutTimeToLive() throws Exception {
        // An admin task request published on admin-Topic; the host answers on the same topic,
        // which the test also listens to.
        RT2Message admin = RT2MessageFactory.newAdminMessage(RT2MessageType.REQUEST_ADMIN_TASK);
        admin.setAdminID(new RT2AdminIdType("a1"));
        Session jmsSession = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
        jmsSession.createProducer(new ActiveMQTopic("admin-Topic")).send(RT2MessageFactory.toJmsMessage(jmsSession, admin));
        Message answer = topicMessage("admin-Topic", "internal.type", "admin_task_response");
        // The answer echoes the admin id and names this cluster member, with a docProxies array in
        // its text body.
        assertEquals("a1", answer.getStringProperty("admin_id_header"));
        assertEquals(host.getHazelcastInstance().getCluster().getLocalMember().getUuid(), answer.getStringProperty("admin_hz_member_uuid_header"));
        assertNotNull(new JSONObject(((TextMessage) answer).getText()).getJSONArray("docProxies"));
        // An expiration in the future shows the answer was sent with a time to live.
        assertTrue(answer.getJMSExpiration() > System.currentTimeMillis());

        RT2Message join = RT2MessageFactory.newMessage(RT2MessageType.REQUEST_JOIN, new RT2CliendUidType("c10"), new RT2DocUidType(UUID.randomUUID().toString()));
        join.setSessionID(new RT2SessionIdType("no-such-session"));
        join.setDocType(new RT2DocTypeType("text"));
        // No callback is given; the test reads the processor's error response on the topic
        // instead.
        registry.sendJoinRequest(join, null);
        // A JMS expiration of 0 means the message never expires, so the response went out without
        // a time to live.
        assertEquals(0, topicMessage("clientResponse-Topic", "client_uid_header", "c10").getJMSExpiration());
    }

    // - helpers -----------------------------------------------------------------------------------------------------

    static <T> T service(Class<T> type) {
        // Looks up a service of the running host by type through its OSGi bundle context.
        BundleContext context = host.getBundleContext();
        return context.getService(context.getServiceReference(type));
    }

    static JSONObject api(String path) throws Exception {
        // Issues a GET to the host's HTTP API and parses the whole reply as one JSON object.
        try (InputStream in = new URL("http://127.0.0.1:" + host.getPort() + "/api/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static RT2DocProxy joinAndOpen(String client, String doc, String fileId, BlockingQueue<RT2Message> received) throws Exception {
        // The join gets the session from request plus the text doc type; the registry creates the
        // proxy, which reports joined once the join response has arrived.
        RT2Message join = request(RT2MessageType.REQUEST_JOIN, client, doc, null);
        join.setDocType(new RT2DocTypeType("text"));
        RT2DocProxy proxy = registry.sendJoinRequest(join, received::add);
        assertEquals(RT2MessageType.RESPONSE_JOIN, next(received, RT2MessageType.RESPONSE_JOIN).getType());
        assertEquals(EDocProxyState.E_JOINED, proxy.getState());
        // Open needs folder and file ids; the response from the future is checked, and the proxy
        // is returned for later requests.
        RT2Message open = request(RT2MessageType.REQUEST_OPEN_DOC, client, doc, null);
        open.setFolderID(new RT2FolderIdType("3"));
        open.setFileID(new RT2FileIdType(fileId));
        assertEquals(RT2MessageType.RESPONSE_OPEN_DOC, proxy.sendRequest(open).get(TIMEOUT, TimeUnit.MILLISECONDS).getType());
        return proxy;
    }

    static JSONObject syncOf(String doc, String client) throws Exception {
        // The future gives the sync data as a stream, which is read whole, parsed as JSON and
        // closed by the try block.
        try (InputStream in = service(DocRequester.class).sendSyncRequest(new RT2DocUidType(doc), new RT2CliendUidType(client)).get(TIMEOUT, TimeUnit.MILLISECONDS)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds a request with the shared session and a body, empty if none is given, but does not
     * send it.
     */
    static RT2Message request(RT2MessageType type, String client, String doc, JSONObject body) {
        RT2Message msg = RT2MessageFactory.newMessage(type, new RT2CliendUidType(client), new RT2DocUidType(doc));
        msg.setSessionID(new RT2SessionIdType(session));
        msg.setBody((body == null) ? new JSONObject() : body);
        return msg;
    }

    /**
     * The next message of the given type that the client received; others before it are skipped.
     */
    static RT2Message next(BlockingQueue<RT2Message> received, RT2MessageType type) throws Exception {
        // Each poll waits up to TIMEOUT; skipped messages are consumed, and a null poll fails the
        // test.
        for (RT2Message msg = received.poll(TIMEOUT, TimeUnit.MILLISECONDS); msg != null; msg = received.poll(TIMEOUT, TimeUnit.MILLISECONDS)) {
            if (msg.getType() == type) {
                return msg;
            }
        }
        return fail("no " + type);
    }

    /**
     * The next message of the topic with the given property value; others before it are skipped.
     */
    static Message topicMessage(String topic, String property, String value) throws Exception {
        for (Message msg = topics.poll(TIMEOUT, TimeUnit.MILLISECONDS); msg != null; msg = topics.poll(TIMEOUT, TimeUnit.MILLISECONDS)) {
            // The destination is cast to an ActiveMQ topic to read its name; messages that do not
            // match are dropped from the shared queue and are lost to later calls.
            if (topic.equals(((ActiveMQTopic) msg.getJMSDestination()).getTopicName()) && value.equals(msg.getStringProperty(property))) {
                return msg;
            }
        }
        return fail("no message on " + topic);
    }

    /**
     * Each operation gets the next osn from the given one; ops(6, "a") yields one operation with
     * osn 6, length 1, at position [0].
     */
    static JSONObject ops(int osn, String... names) {
        JSONArray ops = new JSONArray();
        for (String name : names) {
            ops.put(new JSONObject().put("name", name).put("start", new JSONArray().put(0)).put("osn", osn++).put("opl", 1));
        }
        return new JSONObject().put("operations", ops);
    }
}
