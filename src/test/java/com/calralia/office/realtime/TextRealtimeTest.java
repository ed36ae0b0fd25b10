/*
 * Starts a test host with three users, shortened edit-rights timeouts and a slow save for user 5,
 * then drives realtime sessions of text documents through Client objects and checks their replies,
 * the saved .docx files in folder 20 and JMX counters. The tests run in a fixed order and share
 * the host, the sessions and the bigEditor document opened in start. The last test waits until
 * bigEditor's 50 pending operations are over 60 s old, so the suite's run time counts toward that
 * wait. Saved contents are checked by reading customXml/operations.json out of the document zip,
 * and internal Connection and background processor objects are reached by reflection on host and
 * activator fields.
 */
package com.calralia.office.realtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.calralia.file.storage.File;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.imagemgr.Resource;
import com.calralia.office.realtime.impl.Connection;
import com.calralia.office.realtime.impl.ConnectionBackgroundProcessorManager;
import com.calralia.office.realtime.impl.text.TextComponent;
import com.calralia.office.realtime.osgi.RealtimeActivator;
import com.calralia.office.tools.config.UserConfigurationHelper;
import com.calralia.session.Session;
import com.calralia.sessiond.SessiondService;

/**
 * Realtime editing of text documents through the host's realtime route (/rt) and the realtime bundle's components:
 * anna (user 3), bert (4) and carl (5) edit documents of the shared folder 20. The edit-rights timeouts are shortened
 * through switchingEditRightsTimeout (1: 3 s for the editor's last actions, 1 s without alive message); carl saves
 * slowly (the debug slow save of 6 s).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TextRealtimeTest {

    /**
     * Base64 PNG image, sent as a data URL to addResource and later compared byte for byte with
     * what getfile returns.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEElEQVR4nGP4z8AARww4OQD1MQv1NXv7ggAAAABJRU5ErkJggg==";

    /**
     * Static, so one directory serves the whole class as the host's root; managed files and the
     * files tree live under it.
     */
    @TempDir
    static Path dir;
    /**
     * On-disk directory of folder 20, where every saved or copied document of these tests is read
     * back from.
     */
    static Path files;
    static OfficeHost host;
    static String anna;
    static String bert;
    static String carl;
    /**
     * Platform MBean server, read by count for the office monitoring counters.
     */
    static MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
    static ObjectName monitoring;

    // the document of the fail-safe save, with its pending operations since the start
    static Client bigEditor;
    /**
     * Wall-clock time of bigEditor's join; the last test sleeps until 61 s past it.
     */
    static long bigJoined;

    @BeforeAll
    static void start() throws Exception {
        // Created before the host starts so that the shared folder 20 exists on disk.
        files = Files.createDirectories(dir.resolve("files/20"));
        host = TestHost.start(dir, "host.user.carl.password=carl", "host.user.carl.id=5", "host.user.carl.context=1",
            "io.ox/office//module/switchingEditRightsTimeout=1", "io.ox/office//module/debugoperations=true",
            "io.ox/office//module/debugslowsave=true", "io.ox/office//module/debugslowsavetime=6");
        anna = login("anna");
        bert = login("bert");
        carl = login("carl");
        // Looks up user 5's server session to write its user configuration directly.
        Session carlSession = host.getBundleContext().getService(host.getBundleContext().getServiceReference(SessiondService.class)).getSession(carl);
        UserConfigurationHelper carlConfig = new UserConfigurationHelper(null, carlSession, "io.ox/office", UserConfigurationHelper.Mode.WRITE_THROUGH);
        // The empty module object is written first, then the slow-save flag under it, so only this
        // user's saves get the 6 s delay.
        carlConfig.setValue("module", new JSONObject());
        carlConfig.setValue("module/debugslowsaveuser", Boolean.TRUE);
        monitoring = new ObjectName("com.calralia.office:name=OfficeMonitoring");

        // 50 pending operations, saved by the fail-safe save once they are 60 s old (see the last test)
        bigEditor = new Client(anna, "big", create(anna, "Big"));
        bigEditor.join();
        bigJoined = System.currentTimeMillis();
        // Applies osn 1 to 50 in order, each with its own client id, giving operations op1 to op50
        // that stay unsaved until the fail-safe save.
        for (int osn = 1; osn <= 50; osn++) {
            bigEditor.apply("c" + osn, op("op" + osn, osn));
        }
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    @Order(1)
    void twoUsersEditADocument() throws Exception {
        // Baselines of the monitoring counters, since earlier activity (such as bigEditor) has
        // already moved them; the end of the test compares against these.
        long opened = count("DocumentsOpened_Text_Total");
        long closed = count("DocumentsClosed_Text_Total");
        long saved = count("DocumentsSaved_Text_Close");
        Client a = new Client(anna, "a1", create(anna, "Letter"));
        Client b = new Client(bert, "b1", a.fileId);
        JSONObject welcome = a.join();
        // A new default document starts with a single setDocumentAttributes operation in the
        // welcome data.
        assertEquals("setDocumentAttributes", operations(welcome).getJSONObject(0).getString("name"));
        // The first client to join gets the edit rights; the id carries user 3, context 1 and
        // resource a1.
        assertEquals("ox://3@1/a1", welcome.getJSONObject("connectionStatus").getString("editUserId"));
        b.join();

        // the editor's operations reach the other client; the editor gets the acknowledgement
        a.apply("c1", op("insertParagraph", 1), op("Hello", 2));
        // Waits for an update that carries acknowledgements and checks that the first one is the
        // id c1 given to apply.
        assertEquals("c1", a.await("update", data -> data.getJSONObject("connectionStatus").getJSONArray("acks").length() > 0).getJSONObject("connectionStatus").getJSONArray("acks").get(0));
        // The other client receives both operations; index 1 is Hello after insertParagraph.
        assertEquals("Hello", operations(b.await("update", data -> data.has("actions"))).getJSONObject(1).getString("name"));
        // a client without edit rights is hung up, its operations come back
        b.apply("x", op("Nope", 3));
        JSONObject hangup = b.await("hangup");
        assertEquals("HANGUP_NO_EDIT_RIGHTS_ERROR", error(hangup));
        assertEquals("Nope", operations(hangup).getJSONObject(0).getString("name"));

        // edit rights move: acquire, prepare, can lose, complete
        b.send("acquireEdit", "state", new JSONObject().put("osn", 3), null);
        assertEquals("ox://4@1/b1", b.await("acceptedacquireeditrights").getJSONObject("connectionStatus").getString("wantsToEditUserId"));
        a.await("preparelosingeditrights");
        a.send("canLoseEditRights", "state", new JSONObject().put("osn", 3), null);
        b.awaitStatus("editUserId", "ox://4@1/b1");

        // Uploads the image; the returned name is a uid-based entry under word/media that
        // operations can refer to.
        JSONObject resource = b.send("addResource", "resource", new JSONObject().put("dataurl", "data:image/png;base64," + PNG).put("filename", "pic.png"), "resource");
        assertTrue(resource.getString("added_filename").matches("word/media/uid[0-9a-f]+\\.png"), resource.toString());
        String image = resource.getString("added_filename");
        // osn 3 again, since the rejected Nope operation did not advance the server's count.
        b.apply("c2", op("World", 3).put("imageUrl", image));
        assertEquals("World", operations(a.await("update", data -> data.has("actions"))).getJSONObject(0).getString("name"));
        // Forces a save, after which the stored file holds the four operations so far.
        assertEquals("NO_ERROR", error(a.send("flushDocument", "document", new JSONObject(), "flushdocument")));
        assertEquals("[setDocumentAttributes, insertParagraph, Hello, World]", names(files.resolve("Letter.docx")));
        // the image is saved in the document, where getfile finds it once its managed file has expired
        Files.delete(dir.resolve("managed-files").resolve(DigestUtils.sha256Hex(Resource.getManagedIdFromUID(Resource.getUIDFromResourceName(image)))));
        try (InputStream in = new URL("http://127.0.0.1:" + host.getPort() + "/api/office?action=getfile&session=" + anna + "&folder_id=20&id=20%2FLetter.docx&get_filename=" + image).openStream()) {
            assertArrayEquals(java.util.Base64.getDecoder().decode(PNG), in.readAllBytes());
        }
        // A sync with no payload; the answer comes as an update with a sync object.
        a.send("sync", null, null, null);
        assertEquals("NO_ERROR", a.await("update", data -> data.has("sync")).getJSONObject("sync").getString("error"));
        b.send("updateUserData", "state", new JSONObject().put("selection", 7), null);
        // Waits until the second entry of activeUsers carries a selection and checks it is the
        // value 7 just sent.
        assertEquals(7, a.await("update", data -> data.getJSONObject("connectionStatus").getJSONArray("activeUsers").getJSONObject(1).getJSONObject("userData").has("selection")).getJSONObject("connectionStatus").getJSONArray("activeUsers").getJSONObject(1).getJSONObject("userData").getInt("selection"));
        // osn 4 after World; this operation stays unsaved until the clients leave.
        b.apply("c3", op("Unsaved", 4));
        a.await("update", data -> data.has("actions"));
        // the document as it is now, with the unsaved operations
        String dataUrl = a.send("getDocument", "document", new JSONObject().put("returntype", "dataurl"), "document").getString("dataurl");
        assertTrue(names(java.util.Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(",") + 1))).endsWith("World, Unsaved]"));
        // With targetFolder the copy lands in folder 20 under the given name.
        assertEquals("20/LetterCopy.docx", a.send("copyDocument", "document", new JSONObject().put("targetFolder", "20").put("fileName", "LetterCopy"), "document").getString("id"));
        // Without targetFolder and with asTemplate, the copy goes to folder 3 as a .dotx.
        assertEquals("3/LetterTemplate.dotx", a.send("copyDocument", "document", new JSONObject().put("fileName", "LetterTemplate").put("asTemplate", true), "document").getString("id"));
        a.send("logMessage", "state", new JSONObject().put("message", "client says hello"), null);

        // Each leave ends with a closedocument reply; the close saves the pending Unsaved
        // operation.
        a.leave();
        assertEquals("NO_ERROR", error(a.await("closedocument")));
        b.leave();
        assertEquals("NO_ERROR", error(b.await("closedocument")));
        assertEquals("[setDocumentAttributes, insertParagraph, Hello, World, Unsaved]", names(files.resolve("Letter.docx")));
        // reopened, the document goes on from the operation state number it was saved with
        Client again = new Client(anna, "a2", a.fileId);
        // Four operations with osn 1 to 4 were saved, so the reopened document expects osn 5 next.
        assertEquals(5, again.join().getJSONObject("connectionStatus").getInt("serverOSN"));
        again.leave();
        again.await("closedocument");
        assertEquals(opened + 3, count("DocumentsOpened_Text_Total"));
        assertEquals(closed + 3, count("DocumentsClosed_Text_Total"));
        // A lower bound only: at least two saves on close since the baseline.
        assertTrue(count("DocumentsSaved_Text_Close") >= saved + 2);
    }

    @Test
    @Order(2)
    void invalidOperationsAndEditRightsTimeouts() throws Exception {
        Client a = new Client(anna, "a2", create(anna, "Rights"));
        Client b = new Client(bert, "b2", a.fileId);
        a.join();
        b.join();
        // operations that do not follow the server's osn: the editor is hung up and loses the edit rights
        a.apply("bad", op("Gap", 5));
        assertEquals("HANGUP_INVALID_OSN_DETECTED_ERROR", error(a.await("hangup")));
        b.awaitStatus("editUserId", "");

        // nobody edits: the requester gets the rights at once
        b.send("acquireEdit", "state", new JSONObject().put("osn", 1), null);
        a.awaitStatus("editUserId", "ox://4@1/b2");
        // the editor neither gives the rights up nor sends alive messages: they move after the timeout
        a.send("acquireEdit", "state", new JSONObject().put("osn", 1), null);
        b.await("preparelosingeditrights");
        a.awaitStatus("editUserId", "ox://3@1/a2");

        // an editor claiming more operations than the server has is hung up while the rights move on
        b.send("acquireEdit", "state", new JSONObject().put("osn", 1), null);
        a.await("preparelosingeditrights");
        // The server still stands at osn 1, so a claimed osn of 99 is rejected.
        a.send("canLoseEditRights", "state", new JSONObject().put("osn", 99), null);
        assertEquals("HANGUP_INVALID_OSN_DETECTED_ERROR", error(a.await("hangup")));
        b.awaitStatus("editUserId", "ox://4@1/b2");
        a.leave();
        b.leave();
    }

    @Test
    @Order(3)
    void renameWhileSaving() throws Exception {
        Client a = new Client(anna, "a3", create(anna, "Draft"));
        Client b = new Client(bert, "b3", a.fileId);
        a.join();
        b.join();
        // The operation leaves the document modified, which makes the rename save first.
        a.apply("c1", op("Text", 1));
        // the storage has no persistent ids: the document is saved and then renamed in the background
        assertEquals("RENAMEDOCUMENT_SAVE_IN_PROGRESS_WARNING", error(a.send("renameDocument", "document", new JSONObject().put("fileName", "Final"), "document")));
        // A second rename while the first is running is refused outright.
        assertEquals("RENAMEDOCUMENT_NOT_POSSIBLE_IN_PROGRESS_ERROR", error(a.send("renameDocument", "document", new JSONObject().put("fileName", "Other"), "document")));
        b.send("acquireEdit", "state", new JSONObject().put("osn", 2), null);
        // Edit rights cannot move while that save runs.
        assertEquals("SWITCHEDITRIGHTS_NOT_POSSIBLE_SAVE_IN_PROGRESS_WARNING", error(b.await("declinedacquireeditrights")));
        // Both clients get renameandreload with the new file id once the rename is done.
        assertEquals("20/Final.docx", b.await("renameandreload").getString("fileId"));
        assertEquals("[setDocumentAttributes, Text]", names(files.resolve("Final.docx")));
        a.leave();
        b.leave();
    }

    @Test
    @Order(4)
    void editorLeavesAfterTheStoredFileChanged() throws Exception {
        Client a = new Client(anna, "a4", create(anna, "Shared"));
        a.join();
        a.apply("c1", op("Mine", 1));
        // someone else writes a new version of the file meanwhile
        IDBasedFileAccessFactory factory = host.getBundleContext().getService(host.getBundleContext().getServiceReference(IDBasedFileAccessFactory.class));
        Session bertSession = host.getBundleContext().getService(host.getBundleContext().getServiceReference(SessiondService.class)).getSession(bert);
        File other = factory.createAccess(bertSession).getFileMetadata(a.fileId, null);
        factory.createAccess(bertSession).saveDocument(other, new ByteArrayInputStream(Files.readAllBytes(files.resolve("Shared.docx"))));

        a.leave();
        // On close the save detects the changed file and stores the editor's state as a new file
        // instead; both outcomes are in the reply.
        JSONObject closed = a.await("closedocument");
        assertEquals("SAVEDOCUMENT_FILE_HAS_CHANGED_ERROR", error(closed));
        assertEquals("NO_ERROR", closed.getString("restoredErrorCode"));
        assertEquals("20/Shared (1).docx", closed.getString("restoredFileId"));
        assertEquals("[setDocumentAttributes, Mine]", names(files.resolve("Shared (1).docx")));
        // The other user's version keeps only the default operation.
        assertEquals("[setDocumentAttributes]", names(files.resolve("Shared.docx")));
    }

    @Test
    @Order(5)
    void joinWithoutConnectDataOrToAnUnknownFile() throws Exception {
        // Group id of the bare join; the same value is set as the group of the joining client
        // below.
        String group = "synthetic.text://1/doc-bare";
        // A join payload without any document data.
        JSONObject bareJoin = new JSONObject().put("to", group).put("payloads", new JSONArray().put(RealtimeClient.payload("group", "join", null)));
        // nobody has told the group its document yet: refused
        assertTrue(call("/rt?session=" + bert + "&resource=bare", bareJoin).has("error"));
        Client a = new Client(anna, "a5", create(anna, "Bare"));
        // Overrides the client's group so that its join tells the server the document for this
        // group.
        a.group = group;
        a.join();
        // the document is known now: the join is accepted and the client hears the editor's operations
        assertTrue(call("/rt?session=" + bert + "&resource=bare", bareJoin).has("data"));
        a.apply("c1", op("Seen", 1));
        // Not joined; it uses the same resource bare as the accepted bare join, and its await
        // reads the editor's Seen operation.
        Client b = new Client(bert, "bare", a.fileId);
        assertEquals("Seen", operations(b.await("update", data -> data.has("actions"))).getJSONObject(0).getString("name"));
        a.leave();
        // a document that is not there
        assertEquals("GENERAL_FILE_NOT_FOUND_ERROR", error(new Client(bert, "none", "20/None.docx").join()));
    }

    @Test
    @Order(6)
    void copyWhileASlowSaveRuns() throws Exception {
        Client c = new Client(carl, "c6", create(carl, "Slow"));
        Client a = new Client(anna, "a6", c.fileId);
        c.join();
        a.join();
        c.apply("c1", op("Slow", 1));
        // carl's save runs for 6 s in the background; a copy waits 5 s for it and gives up
        Connection connection = connection("doc-slow");
        // Runs on its own thread because the save blocks for user 5's 6 s slow save.
        Thread save = new Thread(() -> connection.failSafeSaveDocument(Connection.FailSafeSaveReason.MODIFICATION_TIMEOUT));
        save.start();
        // Gives the save a head start so that it is running when the copy arrives.
        Thread.sleep(300);
        assertEquals("GENERAL_SYSTEM_BUSY_ERROR", error(a.send("copyDocument", "document", new JSONObject().put("targetFolder", "20").put("fileName", "Busy"), "document")));
        // Waits for the save to end before the second copy.
        save.join();
        // the save is done: the next copy goes through at once
        assertEquals("NO_ERROR", error(a.send("copyDocument", "document", new JSONObject().put("targetFolder", "20").put("fileName", "NotBusy"), "document")));
        a.leave();
        c.leave();
    }

    @Test
    @Order(7)
    void operationsArrivingDuringAFailSafeSaveOfOneChunk() throws Exception {
        Client c = new Client(carl, "c7", create(carl, "Once"));
        c.join();
        c.apply("c1", op("First", 1));
        Connection connection = connection("doc-once");
        Thread save = new Thread(() -> connection.failSafeSaveDocument(Connection.FailSafeSaveReason.MODIFICATION_TIMEOUT));
        save.start();
        // After 1 s the save is still in its slow delay, so the next operation arrives during the
        // save.
        Thread.sleep(1000);
        c.apply("c2", op("Second", 2));
        save.join();
        // The fail-safe save stored only the operations it started with.
        assertEquals("[setDocumentAttributes, First]", names(files.resolve("Once.docx")));
        // The operation that arrived during the save stays pending.
        assertEquals(1, connection.getPendingOperationsCount());
        c.leave();
        c.await("closedocument");
        // Closing saves the remaining operation.
        assertEquals("[setDocumentAttributes, First, Second]", names(files.resolve("Once.docx")));
    }

    @Test
    @Order(8)
    void failSafeSaveOfManyPendingOperations() throws Exception {
        long saved = count("DocumentsSaved_Text_100ops");
        // Sleeps until 61 s after bigEditor's join, or not at all if that is past; for example, if
        // the earlier tests took 20 s, this waits about 41 s.
        Thread.sleep(Math.max(0, bigJoined + 61000 - System.currentTimeMillis()));
        // one run of the background processing, which the host's timer starts every 60 s
        Field field = OfficeHost.class.getDeclaredField("started");
        field.setAccessible(true);
        RealtimeActivator activator = (RealtimeActivator) ((List<?>) field.get(host)).stream().filter(RealtimeActivator.class::isInstance).findFirst().get();
        Field processor = RealtimeActivator.class.getDeclaredField("m_backgroundProcessor");
        processor.setAccessible(true);
        ConnectionBackgroundProcessorManager manager = (ConnectionBackgroundProcessorManager) processor.get(activator);
        // a stopped background processing starts again
        manager.stop();
        manager.start();
        manager.processCollection();

        // Waits until the client's status reports the fail-safe save as done.
        bigEditor.awaitStatus("failSafeSaveDone", true);
        String names = names(files.resolve("Big.docx"));
        assertTrue(names.startsWith("[setDocumentAttributes, op1, op2,") && names.endsWith("op49, op50]"), names);
        // That counter moves by exactly one for this save.
        assertEquals(saved + 1, count("DocumentsSaved_Text_100ops"));
        bigEditor.leave();
    }

    /**
     * A client of one user in the group of one text document (group resource "doc-" and the file's name).
     */
    static class Client extends RealtimeClient {
        /**
         * Passes the doc- prefix for the group resource.
         */
        Client(String session, String resource, String fileId) {
            super(TextRealtimeTest.host, session, resource, fileId, "doc-");
        }
    }

    /**
     * Searches the text component's connections for the one whose id has this resource; cleared
     * weak references are skipped, and a missing match fails the test.
     */
    private static Connection connection(String resource) throws Exception {
        Field field = OfficeHost.class.getDeclaredField("started");
        field.setAccessible(true);
        RealtimeActivator activator = (RealtimeActivator) ((List<?>) field.get(host)).stream().filter(RealtimeActivator.class::isInstance).findFirst().get();
        Field text = RealtimeActivator.class.getDeclaredField("m_textComponent");
        text.setAccessible(true);
        for (WeakReference<Connection> ref : ((TextComponent) text.get(activator)).getConnections()) {
            Connection connection = ref.get();
            if (null != connection && resource.equals(connection.getId().getResource())) {
                return connection;
            }
        }
        throw new AssertionError("no connection of " + resource);
    }

    /**
     * Creates a default text document in folder 20 through the HTTP API and returns its file id,
     * for example 20/Letter.docx.
     */
    private static String create(String session, String name) throws Exception {
        JSONObject created = call("/api/office?action=createdefaultdocument&session=" + session + "&target_folder_id=20&document_type=text&target_filename=" + name, null);
        return created.getJSONObject("data").getJSONObject("file").getString("id");
    }

    /**
     * Builds an operation with the given name and osn and opl 1; the tests pass consecutive osn
     * values starting at 1.
     */
    private static JSONObject op(String name, int osn) {
        return new JSONObject().put("name", name).put("osn", osn).put("opl", 1);
    }

    /**
     * Operations of the first action in an update, hangup or welcome reply.
     */
    private static JSONArray operations(JSONObject data) {
        return data.getJSONArray("actions").getJSONObject(0).getJSONArray("operations");
    }

    /**
     * Fails the test when no reply is given, otherwise returns the error code string.
     */
    private static String error(JSONObject data) {
        assertNotNull(data);
        return data.getJSONObject("error").getString("error");
    }

    /**
     * The monitoring attributes used here are read as Long.
     */
    private static long count(String attribute) throws Exception {
        return (Long) mbeans.getAttribute(monitoring, attribute);
    }

    private static String names(Path file) throws Exception {
        return names(Files.readAllBytes(file));
    }

    /**
     * Scans the zip for customXml/operations.json and returns the operation names as a list string
     * such as [setDocumentAttributes, Hello]; null when that entry is missing.
     */
    private static String names(byte[] document) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(document))) {
            for (ZipEntry entry = zip.getNextEntry(); null != entry; entry = zip.getNextEntry()) {
                if ("customXml/operations.json".equals(entry.getName())) {
                    JSONArray operations = new JSONArray(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < operations.length(); i++) {
                        names.add(operations.getJSONObject(i).getString("name"));
                    }
                    return names.toString();
                }
            }
        }
        return null;
    }

    private static String login(String name) throws Exception {
        return TestHost.login(host, name);
    }

    private static JSONObject call(String path, JSONObject body) throws Exception {
        return TestHost.call(host, path, body);
    }
}
