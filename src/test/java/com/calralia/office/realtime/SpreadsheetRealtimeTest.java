/*
 * Runs spreadsheet and text documents through the host's realtime route with the calc engine
 * inline, using RealtimeClient subclasses for anna and bert on files of folder 20. start writes
 * Plan.xlsx as a zip holding a content-types entry and an operations JSON, while other documents
 * are made with the createdefaultdocument office action. Operations and calculated cells are
 * compared as compact strings built by names and results. Reflection reaches into the realtime
 * activator and the calc connection for the engine client and the engine document handle, so the
 * tests can check that a closed document's engine document is destroyed and that a lost one is
 * made again.
 */
package com.calralia.office.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.realtime.impl.Connection;
import com.calralia.office.realtime.impl.calc.CalcComponent;
import com.calralia.office.realtime.impl.calc.CalcConnection;
import com.calralia.office.realtime.osgi.RealtimeActivator;

/**
 * Realtime spreadsheets through the host's realtime route (/rt) with the calc engine in the server (mode inline), and the
 * office actions that reach an open document's connection: anna (user 3) and bert (4) work on documents of the shared
 * folder 20.
 */
class SpreadsheetRealtimeTest {

    @TempDir
    static Path dir;
    static OfficeHost host;
    static String anna;
    static String bert;

    @BeforeAll
    static void start() throws Exception {
        // The directory of folder 20 exists before the host starts, and Plan.xlsx is written into
        // it after the logins.
        Path files = Files.createDirectories(dir.resolve("files/20"));
        host = TestHost.start(dir, "calcengine.mode=inline");
        anna = login("anna");
        bert = login("bert");
        // two sheets, the second one active
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(files.resolve("Plan.xlsx")))) {
            // The zip holds only a content-types entry and customXml/operations.json; the
            // operations reported by the joins below are the ones written here.
            zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zip.write("<Types/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("customXml/operations.json"));
            // Besides the two sheets and the active-sheet attribute, A1 of sheet 0 gets 7 and A1
            // of sheet 1 gets 2.
            zip.write(new JSONArray().put(new JSONObject().put("name", "insertSheet").put("sheet", 0)).put(new JSONObject().put("name", "insertSheet").put("sheet", 1))
                .put(new JSONObject().put("name", "setDocumentAttributes").put("attrs", new JSONObject().put("document", new JSONObject().put("activeSheet", 1))))
                .put(cells(0, 0, 0, 7)).put(cells(1, 0, 0, 2)).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void twoUsersCalculateASpreadsheet() throws Exception {
        Client a = new Client(anna, "a1", "20/Plan.xlsx");
        Client b = new Client(bert, "b1", "20/Plan.xlsx");
        // the active sheet comes with the welcome, the other one with the final load update
        assertEquals("[insertSheet, insertSheet, setDocumentAttributes, changeCells(1)]", names(a.join()));
        // The cells of sheet 0 come last, in the update flagged finalLoadUpdate.
        assertEquals("[changeCells(0)]", names(a.await("update", data -> data.getJSONObject("connectionStatus").optBoolean("finalLoadUpdate"))));

        // the editor gets its acknowledgement with the calculated cells
        a.apply("c1", cells(1, 0, 1, "=A1*10").put("osn", 5).put("opl", 1));
        // A2 of sheet 1 is =A1*10 with A1 = 2, so its value is 20; the wait needs both calcResult
        // and a non-empty acks, so the acknowledgement and the result come in one update.
        assertEquals("[{\"sheet\":1,\"start\":[0,1],\"value\":20}]", results(a.await("update", data -> data.has("calcResult") && data.getJSONObject("connectionStatus").getJSONArray("acks").length() > 0)));
        // The handle is taken while the document is open, so it can be checked after the close.
        String document = engineDocument("plan");

        // a second user loads the document with the pending operations and gets the calculated cells
        b.join();
        // Bert's load carries anna's pending change on sheet 1 after the saved cells of sheet 0.
        assertEquals("[changeCells(0), changeCells(1)]", names(b.await("update", data -> data.getJSONObject("connectionStatus").optBoolean("finalLoadUpdate"))));
        assertEquals("[{\"sheet\":1,\"start\":[0,1],\"value\":20}]", results(b.await("update", data -> data.has("calcResult"))));
        a.apply("c2", cells(1, 0, 0, 4).put("osn", 6).put("opl", 1));
        // Changing A1 of sheet 1 to 4 makes A2 4*10 = 40, and bert gets it in the update that
        // carries the actions.
        assertEquals("[{\"sheet\":1,\"start\":[0,1],\"value\":40}]", results(b.await("update", data -> data.has("actions"))));

        // closed: the document is saved and its engine document destroyed
        b.leave();
        a.leave();
        a.await("closedocument");
        long end = System.currentTimeMillis() + 10000;
        // The loop polls every 100 ms for up to 10 s: once the engine document is destroyed, an
        // empty operation on the old handle answers E_DOCUMENT_LOST.
        while (ECalcEngineError.E_DOCUMENT_LOST != engine().executeOperation(document, "{\"operations\":[]}", new StringBuffer())) {
            assertTrue(System.currentTimeMillis() < end, "engine document " + document + " not destroyed");
            Thread.sleep(100);
        }
    }

    @Test
    void anEngineDocumentLostIsMadeAgain() throws Exception {
        Client a = new Client(anna, "a2", create("Lost", "spreadsheet"));
        a.join();
        a.await("update", data -> data.getJSONObject("connectionStatus").optBoolean("finalLoadUpdate"));
        // A1 = 3 and A2 = A1+1 on sheet 0 of the new document.
        a.apply("c1", cells(0, 0, 0, 3, "=A1+1").put("osn", 1).put("opl", 1));
        String document = engineDocument("lost");
        // The engine document is destroyed behind the connection's back.
        engine().destroyDocument(document);
        // After the loss, A1 = 5 still has to give A2 = 6, so the connection must make a new
        // engine document; the assertion after it checks that the handle changed.
        a.apply("c2", cells(0, 0, 0, 5).put("osn", 2).put("opl", 1));
        assertEquals("[{\"sheet\":0,\"start\":[0,1],\"value\":6}]", results(a.await("update", data -> data.has("calcResult") && data.getJSONObject("connectionStatus").getJSONArray("acks").toString().contains("c2"))));
        assertNotEquals(document, engineDocument("lost"));
        a.leave();
    }

    @Test
    void officeActionsReachTheOpenConnection() throws Exception {
        Client a = new Client(anna, "a3", create("Copy", "spreadsheet"));
        a.join();
        a.await("update", data -> data.getJSONObject("connectionStatus").optBoolean("finalLoadUpdate"));
        // A1 = 2 and A2 = A1*3, so A2 is 6.
        a.apply("c1", cells(0, 0, 0, 2, "=A1*3").put("osn", 1).put("opl", 1));

        // query copies a cell range into the user's clipboard, paste puts it elsewhere with its formula moved along
        JSONObject copied = office(anna, "query", "resource=copy&rtid=a3&requestdata=" + encode(new JSONObject().put("range-data", "{\"sheet\":0,\"start\":[0,0],\"end\":[0,1]}")));
        assertEquals("NO_ERROR", copied.getJSONObject("error").getString("error"));
        // Pasting at [1,0], one column to the right, turns =A1*3 into =B1*3, as the assertion
        // below expects.
        JSONObject pasted = office(anna, "paste", "resource=copy&rtid=a3&requestdata="
            + encode(new JSONObject().put("clipboard-handle", copied.getString("clipboard-handle")).put("range-data", "{\"sheet\":0,\"start\":[1,0]}")));
        assertEquals("NO_ERROR", pasted.getJSONObject("error").getString("error"));
        JSONArray pastedOps = new JSONObject(pasted.getString("paste-operations")).getJSONArray("operations");
        assertEquals("[{\"name\":\"changeCells\",\"sheet\":0,\"start\":[1,0],\"contents\":[[2],[\"=B1*3\"]]}]", pastedOps.toString());
        // applied, the pasted formula stays live: a changed input recalculates the source and the pasted cells
        a.apply("c2", pastedOps.getJSONObject(0).put("osn", 2).put("opl", 1));
        // With B1 = 4, the pasted formula gives B2 = 12, while A2 stays at 6.
        a.apply("c3", cells(0, 1, 0, 4).put("osn", 3).put("opl", 1));
        assertEquals("[{\"sheet\":0,\"start\":[0,1],\"value\":6},{\"sheet\":0,\"start\":[1,1],\"value\":12}]",
            results(a.await("update", data -> data.has("calcResult") && data.getJSONObject("connectionStatus").getJSONArray("acks").toString().contains("c3"))));
        // only for a client of the session's user
        assertEquals("GENERAL_PERMISSION_READ_MISSING_ERROR", office(bert, "query", "resource=copy&rtid=a3&requestdata=%7B%7D").getJSONObject("error").getString("error"));
        a.leave();

        // the HTML code of an open text document holds its pending operations: text in the first paragraph of a new document
        Client t = new Client(anna, "t1", create("Note", "text"));
        t.join();
        // The text goes to position [0,0], the start of the first paragraph; its angle brackets
        // come back escaped in the HTML.
        t.apply("c1", new JSONObject().put("name", "insertText").put("start", new JSONArray().put(0).put(0)).put("text", "Hi <there>").put("osn", 1).put("opl", 1));
        t.await("update", data -> data.getJSONObject("connectionStatus").getJSONArray("acks").length() > 0);
        JSONObject html = office(anna, "gethtmlcode", "resource=note&rtid=t1&htmlcode=");
        assertTrue(html.getString("htmlcode").contains("<div class=\"p\">Hi &lt;there&gt;</div>"), html.toString());
        t.leave();
        // Waiting for closedocument lets the document be closed before the next join reads it
        // again.
        t.await("closedocument");
        // and so does the welcome of the next join, from the saved document
        Client again = new Client(anna, "t2", t.fileId);
        assertTrue(again.join().getString("htmlDoc").contains("<div class=\"p\">Hi &lt;there&gt;</div>"));
        again.leave();
    }

    /**
     * A client of one user in the group of one document (group resource: the file's name).
     */
    static class Client extends RealtimeClient {
        Client(String session, String resource, String fileId) {
            // The empty prefix makes the group resource just the file name in lower case, which is
            // what engineDocument matches.
            super(SpreadsheetRealtimeTest.host, session, resource, fileId, "");
        }
    }

    /**
     * A changeCells operation that writes the values down one column from the cell.
     */
    private static JSONObject cells(int sheet, int col, int row, Object... values) {
        // Each value gets its own row, so cells(0, 0, 0, 3, "=A1+1") writes [[3],["=A1+1"]] into
        // A1 and A2.
        JSONArray rows = new JSONArray();
        for (Object value : values) {
            rows.put(new JSONArray().put(value));
        }
        return new JSONObject().put("name", "changeCells").put("sheet", sheet).put("start", new JSONArray().put(col).put(row)).put("contents", rows);
    }

    private static String names(JSONObject data) {
        List<String> names = new ArrayList<>();
        JSONArray operations = data.getJSONArray("actions").getJSONObject(0).getJSONArray("operations");
        for (int i = 0; i < operations.length(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            // changeCells gets its sheet in parentheses, such as changeCells(1), so changes to
            // different sheets can be told apart.
            names.add(operation.getString("name") + ("changeCells".equals(operation.getString("name")) ? "(" + operation.getInt("sheet") + ")" : ""));
        }
        return names.toString();
    }

    /**
     * The calculated cells of an update: sheet, start and value of each.
     */
    private static String results(JSONObject data) {
        JSONArray results = new JSONArray();
        JSONArray operations = data.getJSONObject("calcResult").getJSONArray("operations");
        for (int i = 0; i < operations.length(); i++) {
            JSONObject cell = operations.getJSONObject(i);
            // Only the first value of the first row of each result operation is kept.
            results.put(new JSONObject().put("sheet", cell.getInt("sheet")).put("start", cell.getJSONArray("start")).put("value", ((JSONArray) cell.getJSONArray("contents").get(0)).get(0)));
        }
        return results.toString();
    }

    private static ICalcEngineClient engine() throws Exception {
        Field engine = CalcConnection.class.getDeclaredField("m_calcEngine");
        engine.setAccessible(true);
        // The field is read with get(null), which works only on a static field, so one engine
        // client is shared by all calc connections.
        return (ICalcEngineClient) engine.get(null);
    }

    /**
     * The handle of the engine document of the open spreadsheet.
     */
    private static String engineDocument(String resource) throws Exception {
        Field field = OfficeHost.class.getDeclaredField("started");
        field.setAccessible(true);
        // The host's started list is searched for the RealtimeActivator, whose calc component
        // holds weak references to its open connections.
        RealtimeActivator activator = (RealtimeActivator) ((List<?>) field.get(host)).stream().filter(RealtimeActivator.class::isInstance).findFirst().get();
        Field calc = RealtimeActivator.class.getDeclaredField("m_calcComponent");
        calc.setAccessible(true);
        Field document = CalcConnection.class.getDeclaredField("m_engineDocument");
        document.setAccessible(true);
        for (WeakReference<Connection> ref : ((CalcComponent) calc.get(activator)).getConnections()) {
            Connection connection = ref.get();
            // Cleared references are skipped, and the first connection whose resource matches is
            // used.
            if (null != connection && resource.equals(connection.getId().getResource())) {
                String handle = (String) document.get(connection);
                assertNotNull(handle);
                return handle;
            }
        }
        throw new AssertionError("no connection of " + resource);
    }

    private static String create(String name, String type) throws Exception {
        // The id of the new file comes from data.file.id of the answer.
        return call("/api/office?action=createdefaultdocument&session=" + anna + "&target_folder_id=20&document_type=" + type + "&target_filename=" + name, null)
            .getJSONObject("data").getJSONObject("file").getString("id");
    }

    private static JSONObject office(String session, String action, String parameters) throws Exception {
        // Only the data object is returned, error included, so callers check its error field
        // themselves.
        return call("/api/office?action=" + action + "&session=" + session + "&" + parameters, null).getJSONObject("data");
    }

    private static String encode(JSONObject json) {
        return URLEncoder.encode(json.toString(), StandardCharsets.UTF_8);
    }

    private static String login(String name) throws Exception {
        return TestHost.login(host, name);
    }

    private static JSONObject call(String path, JSONObject body) throws Exception {
        return TestHost.call(host, path, body);
    }
}
