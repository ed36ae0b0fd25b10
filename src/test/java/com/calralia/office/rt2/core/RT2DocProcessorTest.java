/*
 * Runs the host's document processors end to end through an embedded JMS broker: a node proxy
 * sends protocol requests to the host's documents queue and reads the replies for each client from
 * the response topic. The setup starts one host, logs in once, records processor creation and
 * disposal events, and opens a shared document that the background-save test uses later. Each test
 * works on a fresh random document uid, joining and opening it through the helper methods, then
 * checks responses, broadcasts, the saved file contents and the cluster map of documents to nodes.
 * The test that stops the host is ordered last, since no later test could reach it.
 */
package com.calralia.office.rt2.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import javax.management.ObjectName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import com.calralia.host.HostConfigurationService;
import com.calralia.host.HostHazelcast;
import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.rt2.core.doc.IDocNotificationHandler;
import com.calralia.office.rt2.core.doc.RT2DocProcessor;
import com.calralia.office.rt2.core.doc.RT2DocStateNotifier;
import com.calralia.office.rt2.hazelcast.HzDocOnNodeMap;
import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.RT2MessageFactory;
import com.calralia.office.rt2.protocol.RT2MessageGetSet;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocTypeType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.rt2.protocol.value.RT2FileIdType;
import com.calralia.office.rt2.protocol.value.RT2FolderIdType;
import com.calralia.office.rt2.protocol.value.RT2MessageType;
import com.calralia.office.rt2.protocol.value.RT2SessionIdType;
import com.calralia.office.tools.common.error.ErrorCode;
import com.hazelcast.core.HazelcastInstance;

/**
 * The document processors of the running host over its documents queue, driven by a stand-in of another node's doc
 * proxies (RT2NodeProxy) through the embedded broker that the DCS registry lists.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RT2DocProcessorTest {

    /**
     * Wait in milliseconds for each single message from the proxy; expect and request fail after
     * this much quiet.
     */
    private static final long TIMEOUT = 10000;

    /**
     * JUnit's temporary folder, shared by all tests since it is static; the host keeps its files
     * under it, so storedOperations and the save-error test read and change stored documents here.
     */
    @TempDir
    static Path dir;
    static OfficeHost host;
    static RT2NodeProxy proxy;
    static String session;
    /**
     * Filled from listener threads through the notification handler while the test thread reads
     * it, hence the copy-on-write list; entries are "created <uid>" or "disposed <uid>" and are
     * never cleared, so each test checks against its own random document uid.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();
    // the background save waits a minute after the processor's start: its document is opened first
    static String fssDoc = UUID.randomUUID().toString();
    /**
     * Operation sequence number that the open response gave for fssDoc; the background-save test
     * continues from it.
     */
    static int fssOSN;

    @BeforeAll
    static void start() throws Exception {
        int port = TestHost.freePort();
        // The broker listens on this free port, which the proxy below connects to.
        host = TestHost.startWithBroker(dir, "rt2test", port);
        BundleContext context = host.getBundleContext();
        // The handler is registered before any document is opened, including fssDoc at the end of
        // this method, so each creation and disposal after setup lands in events.
        context.getService(context.getServiceReference(RT2DocStateNotifier.class)).addDocNotificationHandler(new IDocNotificationHandler() {
            @Override
            public void docProcessorCreated(RT2DocProcessor aCreatedInstance) {
                events.add("created " + aCreatedInstance.getDocUID().getValue());
            }

            @Override
            public void docProcessorDisposed(RT2DocProcessor aDisposedInstance) {
                events.add("disposed " + aDisposedInstance.getDocUID().getValue());
            }
        });
        // One login for all tests; every message built by the helper methods carries this session
        // id.
        session = api("login?action=login&name=anna&password=anna").getString("session");
        // The proxy addresses the documents queue named after the local cluster member's uuid, the
        // node the processors run on.
        proxy = new RT2NodeProxy("tcp://127.0.0.1:" + port, host.getHazelcastInstance().getCluster().getLocalMember().getUuid());
        // Its OSN is kept for the background-save test, which applies operations to this document
        // much later.
        fssOSN = open(fssDoc, "fss", newDocument("Fss"));
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
        host.stop();
    }

    @Test
    void twoClientsEditSaveAndLeave() throws Exception {
        String doc = UUID.randomUUID().toString();
        String fileId = newDocument("Letter");
        int osn = open(doc, "c1", fileId);
        // The join made the host create a processor for the document, and the distributed map now
        // names this node as the document's holder.
        assertTrue(events.contains("created " + doc));
        assertEquals(host.getHazelcastInstance().getCluster().getLocalMember().getUuid(), docOnNode(doc));

        // c2 joins only after c1 has opened, so c1 is the editor named in c2's open response and
        // c1 receives a client-list broadcast.
        join(doc, "c2");
        RT2Message opened = request(RT2MessageType.REQUEST_OPEN_DOC, "c2", doc, null);
        assertEquals(RT2MessageType.RESPONSE_OPEN_DOC, opened.getType());
        assertEquals("c1", opened.getBody().getString("editor"));
        // The first operation delivered for the newly created text document.
        assertEquals("setDocumentAttributes", opened.getBody().getJSONArray("operations").getJSONObject(0).getString("name"));
        assertEquals(RT2MessageType.BROADCAST_UPDATE_CLIENTS, expect("c1", RT2MessageType.BROADCAST_UPDATE_CLIENTS).getType());

        // only the editor applies, and only operations that continue the document's state
        assertError(ErrorCode.HANGUP_NO_EDIT_RIGHTS_ERROR, request(RT2MessageType.REQUEST_APPLY_OPS, "c2", doc, ops(osn, "insertParagraph")));
        // Operations must start at the document's current osn; starting one higher is refused.
        // With osn 5, ops(6, ...) fails, while ops(5, "insertParagraph", "insertText") is accepted
        // and the response reports 7.
        assertError(ErrorCode.HANGUP_INVALID_OSN_DETECTED_ERROR, request(RT2MessageType.REQUEST_APPLY_OPS, "c1", doc, ops(osn + 1, "insertParagraph")));
        RT2Message applied = request(RT2MessageType.REQUEST_APPLY_OPS, "c1", doc, ops(osn, "insertParagraph", "insertText"));
        assertEquals(RT2MessageType.RESPONSE_APPLY_OPS, applied.getType());
        assertEquals(osn + 2, applied.getBody().getInt("osn"));
        // c2 receives the two applied operations as an update broadcast, in the order they were
        // applied.
        RT2Message update = expect("c2", RT2MessageType.BROADCAST_UPDATE);
        assertEquals("insertText", update.getBody().getJSONArray("operations").getJSONObject(1).getString("name"));

        // Syncing from the osn before the edit returns the two operations applied since then.
        RT2Message sync = request(RT2MessageType.REQUEST_SYNC, "c2", doc, new JSONObject().put("osn", osn));
        assertEquals(2, sync.getBody().getJSONArray("operations").length());

        // the edit rights pass to the client that asks for them
        RT2Message rights = request(RT2MessageType.REQUEST_EDITRIGHTS, "c2", doc, new JSONObject().put("action", "acquire"));
        assertEquals("c2", rights.getBody().getString("editor"));
        // c1 learns of the new editor through a client-list broadcast.
        assertEquals("c2", expect("c1", RT2MessageType.BROADCAST_UPDATE_CLIENTS).getBody().getString("editor"));

        // c1 saves although c2 now holds the edit rights; the new document's file version goes
        // from 1 to 2, and the operations are written into the stored file.
        RT2Message saved = request(RT2MessageType.REQUEST_SAVE_DOC, "c1", doc, null);
        assertEquals(RT2MessageType.RESPONSE_SAVE_DOC, saved.getType());
        assertEquals("2", saved.getBody().getJSONObject("syncInfo").getString("fileVersion"));
        assertTrue(storedOperations("Letter.docx").contains("insertText"));

        // c1 closes and leaves, but c2 still keeps the processor alive.
        assertEquals(RT2MessageType.RESPONSE_CLOSE_AND_LEAVE, request(RT2MessageType.REQUEST_CLOSE_AND_LEAVE, "c1", doc, null).getType());
        assertFalse(events.contains("disposed " + doc));
        assertEquals(RT2MessageType.RESPONSE_CLOSE_DOC, request(RT2MessageType.REQUEST_CLOSE_DOC, "c2", doc, null).getType());
        // Once the last client has left, the processor is disposed and its node mapping removed,
        // and a later request for the document is refused as already disposed.
        assertEquals(RT2MessageType.RESPONSE_LEAVE, request(RT2MessageType.REQUEST_LEAVE, "c2", doc, null).getType());
        assertTrue(events.contains("disposed " + doc));
        assertNull(docOnNode(doc));
        assertError(ErrorCode.GENERAL_DOCUMENT_ALREADY_DISPOSED_ERROR, request(RT2MessageType.REQUEST_SYNC, "c2", doc, null));
    }

    @Test
    void refusesWhatTheProtocolForbids() throws Exception {
        // a type that does not exist
        proxy.sendRaw("{}", "internal.type", "no_such_request", "client_uid_header", "c5", "msg_id_header", "m5");
        RT2Message unknown = expect("c5", RT2MessageType.RESPONSE_GENERIC_ERROR);
        assertError(ErrorCode.GENERAL_ARGUMENTS_ERROR, unknown);
        assertEquals("m5", unknown.getBody().getString("requestMsgId"));

        // an unavailability notice is sent by a node, not by a client's session: the session header is forbidden
        RT2Message unavailable = RT2MessageFactory.newUnavailabilityRequest(new RT2CliendUidType("c6"), new RT2DocUidType(fssDoc), new com.calralia.office.rt2.protocol.value.RT2UnavailableTimeType(1000L));
        unavailable.setHeaderWithoutCheck("session_id_header", session);
        proxy.send(unavailable);
        assertError(ErrorCode.GENERAL_ARGUMENTS_ERROR, expect("c6", RT2MessageType.RESPONSE_GENERIC_ERROR));

        // a join needs a session of this server; the processor made for it goes again
        String doc = UUID.randomUUID().toString();
        RT2Message join = RT2MessageFactory.newMessage(RT2MessageType.REQUEST_JOIN, new RT2CliendUidType("c7"), new RT2DocUidType(doc));
        // A session id the host does not know; the join still creates a processor, which is
        // disposed after the error and leaves no node mapping.
        join.setSessionID(new RT2SessionIdType("no-such-session"));
        join.setDocType(new RT2DocTypeType("spreadsheet"));
        proxy.send(join);
        assertError(ErrorCode.GENERAL_ARGUMENTS_ERROR, expect("c7", RT2MessageType.RESPONSE_GENERIC_ERROR));
        assertTrue(events.contains("disposed " + doc));
        assertNull(docOnNode(doc));
    }

    @Test
    void saveErrorIsAnsweredAndKeepsTheOperations() throws Exception {
        String doc = UUID.randomUUID().toString();
        int osn = open(doc, "c8", newDocument("Broken"));
        request(RT2MessageType.REQUEST_APPLY_OPS, "c8", doc, ops(osn, "insertParagraph"));
        // the storage cannot keep the old version any more
        Path versions = dir.resolve("files/3/.versions");
        // The folder of old versions is replaced by a plain file of the same name, so keeping the
        // old version fails during the save.
        org.apache.commons.io.FileUtils.deleteDirectory(versions.toFile());
        Files.writeString(versions, "no folder");
        try {
            // The finally block removes the file again so later saves, here and in the other
            // tests, can keep versions.
            assertError(ErrorCode.SAVEDOCUMENT_FAILED_ERROR, request(RT2MessageType.REQUEST_SAVE_DOC, "c8", doc, null));
        } finally {
            Files.delete(versions);
        }
        // The failed save left the stored file at version 1, while the operation stayed in the
        // processor: the next save writes it.
        assertTrue(request(RT2MessageType.REQUEST_SYNC_STABLE, "c8", doc, null).getBody().getJSONObject("syncInfo").getString("fileVersion").equals("1"));
        assertEquals(RT2MessageType.RESPONSE_SAVE_DOC, request(RT2MessageType.REQUEST_SAVE_DOC, "c8", doc, null).getType());
        assertTrue(storedOperations("Broken.docx").contains("insertParagraph"));
        request(RT2MessageType.REQUEST_CLOSE_AND_LEAVE, "c8", doc, null);
    }

    @Test
    void backgroundSaveSavesManyPendingOperations() throws Exception {
        // The host's monitoring bean reports the background-save settings and results; the test
        // relies on a minimum of 50 messages before a document is saved.
        ObjectName monitoring = new ObjectName("com.calralia.office:name=OfficeMonitoring");
        assertEquals(50L, ManagementFactory.getPlatformMBeanServer().getAttribute(monitoring, "BackgroundSave_Setting_MinNumOfMessagesForSave_Text"));
        String[] names = new String[50];
        java.util.Arrays.fill(names, "insertParagraph");
        // Exactly 50 operations starting at fssOSN, so the document reaches that minimum.
        assertEquals(RT2MessageType.RESPONSE_APPLY_OPS, request(RT2MessageType.REQUEST_APPLY_OPS, "fss", fssDoc, ops(fssOSN, names)).getType());
        // Up to 90 seconds, covering the one-minute delay after the processor's start plus a save
        // cycle.
        long end = System.currentTimeMillis() + 90000;
        boolean counted = false;
        // Loops until the stored file holds the operations and some polled cycle has reported
        // exactly one saved document; the flag latches, since the cycle count may change again
        // before the file check passes.
        while (!storedOperations("Fss.docx").contains("insertParagraph") || !counted) {
            counted |= (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(monitoring, "BackgroundSave_SavedLastCycle") == 1L;
            if (System.currentTimeMillis() > end) {
                fail("no background save");
            }
            Thread.sleep(50);
        }
        request(RT2MessageType.REQUEST_CLOSE_AND_LEAVE, "fss", fssDoc, null);
    }

    // - helpers -----------------------------------------------------------------------------------------------------

    static JSONObject api(String path) throws Exception {
        // Issues a GET to the host's HTTP API and parses the whole reply as one JSON object.
        try (java.io.InputStream in = new URL("http://127.0.0.1:" + host.getPort() + "/api/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Creates an empty text document in folder 3 through the API and returns its file id from
     * data.file.id.
     */
    static String newDocument(String name) throws Exception {
        return api("office?action=createdefaultdocument&session=" + session + "&target_folder_id=3&document_type=text&target_filename=" + name)
            .getJSONObject("data").getJSONObject("file").getString("id");
    }

    /**
     * Ordered last because it stops the host; the other tests carry no order and so run before it.
     * A second cluster member joins the host's Hazelcast group, reads the document-to-node map
     * through its own instance and sees the host's entry go when the host stops.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void aStoppingNodeDropsItsDocumentsFromTheCluster() throws Exception {
        // another member of the host's cluster
        HazelcastInstance hz = host.getHazelcastInstance();
        // Settings for the second member: the host's group name, a free port of its own, and the
        // host's member port as the address to join.
        Path settings = Files.writeString(dir.resolve("member2.properties"), "host.hazelcast.group=" + hz.getConfig().getGroupConfig().getName()
            + "\nhost.hazelcast.port=" + TestHost.freePort() + "\nhost.hazelcast.members=127.0.0.1:" + hz.getCluster().getLocalMember().getAddress().getPort() + "\n");
        HazelcastInstance other = HostHazelcast.start(new HostConfigurationService(settings));
        try {
            String doc = UUID.randomUUID().toString();
            join(doc, "c9");
            // The map name comes from the host's service, so the second member reads the same
            // distributed map.
            Map<String, String> docOnNode = other.getMap(host.getBundleContext().getService(host.getBundleContext().getServiceReference(HzDocOnNodeMap.class)).getDocNodeMapping().getName());
            assertEquals(hz.getCluster().getLocalMember().getUuid(), docOnNode.get(doc));
            host.stop();
            // Checked through the second member, because the host's own instance is gone after
            // stop.
            assertNull(docOnNode.get(doc));
        } finally {
            // Shut down even when an assertion fails, so the second member does not outlive the
            // test.
            other.shutdown();
        }
    }

    /**
     * Reads the operations the host wrote into a saved document: the customXml/operations.json
     * entry of the file's zip archive in folder 3, as text.
     */
    static String storedOperations(String fileName) throws Exception {
        try (ZipFile zip = new ZipFile(dir.resolve("files/3/" + fileName).toFile())) {
            return new String(zip.getInputStream(zip.getEntry("customXml/operations.json")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Uuid of the cluster member that holds the document, or null once no processor has it.
     */
    static String docOnNode(String doc) {
        return host.getBundleContext().getService(host.getBundleContext().getServiceReference(HzDocOnNodeMap.class)).getDocNodeMapping().get(doc);
    }

    /**
     * Sends a join with the shared session and text type, then skips the client's other messages
     * until the join response arrives.
     */
    static void join(String doc, String client) throws Exception {
        RT2Message join = RT2MessageFactory.newMessage(RT2MessageType.REQUEST_JOIN, new RT2CliendUidType(client), new RT2DocUidType(doc));
        join.setSessionID(new RT2SessionIdType(session));
        join.setDocType(new RT2DocTypeType("text"));
        proxy.send(join);
        assertEquals(RT2MessageType.RESPONSE_JOIN, expect(client, RT2MessageType.RESPONSE_JOIN).getType());
    }

    /**
     * Joins and opens the document as the client; gives the document's OSN.
     */
    static int open(String doc, String client, String fileId) throws Exception {
        // Joins first; the open request adds folder and file ids so the processor loads that file.
        join(doc, client);
        RT2Message open = RT2MessageFactory.newMessage(RT2MessageType.REQUEST_OPEN_DOC, new RT2CliendUidType(client), new RT2DocUidType(doc));
        open.setSessionID(new RT2SessionIdType(session));
        open.setFolderID(new RT2FolderIdType("3"));
        open.setFileID(new RT2FileIdType(fileId));
        proxy.send(open);
        RT2Message opened = expect(client, RT2MessageType.RESPONSE_OPEN_DOC);
        return opened.getBody().getInt("osn");
    }

    static RT2Message request(RT2MessageType type, String client, String doc, JSONObject body) throws Exception {
        RT2Message msg = RT2MessageFactory.newMessage(type, new RT2CliendUidType(client), new RT2DocUidType(doc));
        msg.setSessionID(new RT2SessionIdType(session));
        msg.setBody((body == null) ? new JSONObject() : body);
        proxy.send(msg);
        // The reply is the next message for the client that is not a broadcast; broadcasts skipped
        // here are consumed and cannot be found by later expect calls.
        RT2Message response = proxy.next(client, TIMEOUT);
        // broadcasts of the other clients' doings are skipped
        while (response != null && response.getType().name().startsWith("BROADCAST_")) {
            response = proxy.next(client, TIMEOUT);
        }
        assertNotNull(response, "no response to " + type);
        return response;
    }

    /**
     * The next message of the given type for the client; others before it are skipped.
     */
    static RT2Message expect(String client, RT2MessageType type) throws Exception {
        // Each poll waits up to TIMEOUT, and a null poll ends the loop and fails the test; skipped
        // messages are consumed.
        for (RT2Message msg = proxy.next(client, TIMEOUT); msg != null; msg = proxy.next(client, TIMEOUT)) {
            if (msg.getType() == type) {
                return msg;
            }
        }
        // fail throws, so nothing is returned here.
        return fail("no " + type + " for " + client);
    }

    /**
     * Builds an operations body whose entries get consecutive osn values from the given one, each
     * of length 1 at position [0]; ops(5, "a", "b") yields osn 5 and 6.
     */
    static JSONObject ops(int osn, String... names) {
        JSONArray ops = new JSONArray();
        for (String name : names) {
            ops.put(new JSONObject().put("name", name).put("start", new JSONArray().put(0)).put("osn", osn++).put("opl", 1));
        }
        return new JSONObject().put("operations", ops);
    }

    /**
     * Checks that the response is a generic error and carries the expected code, compared as a
     * number.
     */
    static void assertError(ErrorCode expected, RT2Message response) {
        assertEquals(RT2MessageType.RESPONSE_GENERIC_ERROR, response.getType());
        assertEquals(expected.getCode(), RT2MessageGetSet.getError(response).getCode());
    }
}
