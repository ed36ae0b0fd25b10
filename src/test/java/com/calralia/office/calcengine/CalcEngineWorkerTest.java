/*
 * Runs the worker program as a separate JVM and checks its command-line handling and its HTTP
 * routes. One worker is started before all tests, and document tests share it through sBase. Tests
 * that stop, kill or switch a worker to simulation start their own on another free port. A GET on
 * the base URL creates a document, and document routes sit under the handle: execute, restore,
 * copy, paste and DELETE. Answers carry either an error-state or a json-payload string holding
 * further JSON, so replies are parsed twice.
 */
package com.calralia.office.calcengine;

import static com.calralia.office.calcengine.CalcEngineTestSupport.FORMULA_OP;
import static com.calralia.office.calcengine.CalcEngineTestSupport.call;
import static com.calralia.office.calcengine.CalcEngineTestSupport.freePort;
import static com.calralia.office.calcengine.CalcEngineTestSupport.isAlive;
import static com.calralia.office.calcengine.CalcEngineTestSupport.startWorker;
import static com.calralia.office.calcengine.CalcEngineTestSupport.worker;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.calralia.office.calcengine.worker.JettyToApacheLoggingBridge;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/** The worker program through its command line and its HTTP routes (engine stand-in, native mode). */
class CalcEngineWorkerTest {

    /**
     * This is a worker with no options, computing real results. It is shared by the document tests
     * and killed after all of them.
     */
    static Process aWorker;

    /**
     * The base ends with a slash, so a handle can be appended directly to reach a document's
     * routes.
     */
    static String sBase;

    @BeforeAll
    static void start() throws Exception {
        final int nPort = freePort();
        aWorker = startWorker(nPort);
        sBase = "http://127.0.0.1:" + nPort + "/calcengine/";
    }

    @AfterAll
    static void stop() {
        aWorker.destroyForcibly();
    }

    @Test
    void startRefusesMissingOrBadPortAndHelpsWithout() throws Exception {
        // -h prints usage and exits with code 2. A missing -p, or -p 0, exits with code 1 and
        // prints the reason.
        assertOutput(2, "usage: calc-engine-worker", "-h");
        assertOutput(1, "Missing required option: p", "-i", "127.0.0.1");
        assertOutput(1, "Port has to be > 0.", "-p", "0");

        final int nPort = freePort();
        final Process aSimulator = startWorker(nPort, "-s");
        assertTrue(isAlive("http://127.0.0.1:" + nPort + "/calcengine"));
        // With -s, the error simulation answers with error-state timeout. No delay is given here,
        // so the request itself returns at once.
        assertEquals("{\"error-state\":\"timeout\"}", execute("http://127.0.0.1:" + nPort + "/calcengine/" + create("http://127.0.0.1:" + nPort + "/calcengine/"),
            "{\"name\":\"simulateError\",\"error\":\"timeout\"}").body());
        // The kill route ends the process before it replies, so the request may throw, and that is
        // ignored.
        try {
            call("POST", "http://127.0.0.1:" + nPort + "/calcengine/internal/kill", "");
        } catch (Exception ex) {
            // killed without an answer
        }
        // An exit status keeps only the low 8 bits, so waitFor sees 666 & 0xff = 154.
        assertEquals(666 & 0xff, aSimulator.waitFor());
    }

    @Test
    void documentSessions() throws Exception {
        final String sDoc1 = create(sBase);
        final String sDoc2 = create(sBase);
        // With real computation, C1 comes back as 30 at [2,0] on sheet 0.
        assertPayload("[{\"name\":\"changeCells\",\"sheet\":0,\"start\":[2,0],\"contents\":[[30]]}]", execute(sBase + sDoc1, FORMULA_OP).body());
        // Restore takes a JSON array of operations: 4 in A1 and =A1*A1 in B1.
        assertEquals("{\"error-state\":\"none\"}", call("POST", sBase + sDoc2 + "/restore", "[{\"name\":\"changeCells\",\"start\":[0,0],\"contents\":[[4,\"=A1*A1\"]]}]").body());
        // An empty operations object still returns the computed B1 at [1,0], 4*4 = 16.
        assertPayload("[{\"name\":\"changeCells\",\"sheet\":0,\"start\":[1,0],\"contents\":[[16]]}]", execute(sBase + sDoc2, "{\"operations\":[]}").body());

        // An unknown operation name fails with HTTP 500 instead of an error-state answer.
        assertEquals(500, execute(sBase + sDoc1, "{\"name\":\"noSuchOperation\",\"contents\":[[1]]}").statusCode());
        assertEquals("{\"error-state\":\"none\"}", call("DELETE", sBase + sDoc1, null).body());
        // A destroyed handle and a handle never created both give document-lost.
        assertEquals("{\"error-state\":\"document-lost\"}", execute(sBase + sDoc1, FORMULA_OP).body());
        assertEquals("{\"error-state\":\"document-lost\"}", execute(sBase + "unknown-handle", FORMULA_OP).body());
    }

    @Test
    void copyThenPasteIntoAnotherDocument() throws Exception {
        final String sDoc1 = create(sBase);
        final String sDoc2 = create(sBase);
        execute(sBase + sDoc1, FORMULA_OP);

        // The range is nested three deep: range-data is a JSON string inside the clipboard event,
        // which is itself a JSON string inside the request body. The range copied is A1 to C1.
        final JSONObject aCopied = clipboardEvent(call("POST", sBase + sDoc1 + "/copy", clipboardBody("{\"range-data\":\"{\\\"start\\\":[0,0],\\\"end\\\":[2,0]}\"}")).body());
        // The copy answer is reused with its handle, and only the target changes, to sheet 1 at
        // column 3, row 4 (D5).
        aCopied.put("range-data", "{\"sheet\":1,\"start\":[3,4]}");
        final JSONObject aPasted = clipboardEvent(call("POST", sBase + sDoc2 + "/paste", clipboardBody(aCopied.toString())).body());
        // The target is 3 columns right and 4 rows down from A1, so A1:B1 becomes D5:E5.
        assertEquals("[{\"name\":\"changeCells\",\"sheet\":1,\"start\":[3,4],\"contents\":[[1,2,\"=SUM(D5:E5)*10\"]]}]",
            new JSONObject(aPasted.getString("paste-operations")).getJSONArray("operations").toString());
    }

    @Test
    void controlRoutes() throws Exception {
        final int nPort = freePort();
        final String sWorker = "http://127.0.0.1:" + nPort + "/calcengine";
        // This worker is separate because the shutdown below would otherwise stop the shared one.
        final Process aOther = startWorker(nPort, "-s", "-d");
        assertEquals(200, call("POST", sWorker + "/internal/setloglevel", "{\"json-payload\":\"debug\"}").statusCode());
        // A log level the worker does not know is refused with HTTP 400.
        assertEquals(400, call("POST", sWorker + "/internal/setloglevel", "{\"json-payload\":\"verbose\"}").statusCode());
        assertEquals(200, call("POST", sWorker + "/internal/shutdown", "").statusCode());
        // Right after shutdown the process still answers, but isalive reports 503, and then the
        // process exits with 0.
        assertEquals(503, call("POST", sWorker + "/internal/isalive", "").statusCode());
        assertEquals(0, aOther.waitFor());
        assertFalse(isAlive(sWorker));
    }

    @Test
    void jettyRootLoggerLogsThroughTheBridge() {
        final ListAppender<ILoggingEvent> aLogged = new ListAppender<>();
        aLogged.start();
        ((Logger) LoggerFactory.getLogger(JettyToApacheLoggingBridge.class)).addAppender(aLogged);
        // Jetty makes its root logger with the public constructor
        new JettyToApacheLoggingBridge().info("Logging to the bridge");
        assertEquals("Logging to the bridge", aLogged.list.get(0).getFormattedMessage());
    }

    private static void assertOutput(int nExitCode, String sOutput, String... lArgs) throws Exception {
        final Process aProcess = worker(lArgs).start();
        // All output is read to end of stream before waitFor, so the child cannot block on a full
        // output pipe while the test waits for it to exit.
        final String sPrinted = new String(aProcess.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(nExitCode, aProcess.waitFor());
        assertTrue(sPrinted.contains(sOutput), sPrinted);
    }

    private static String create(String sWorker) throws Exception {
        // The create answer is JSON whose json-payload field is a string of JSON holding the new
        // document's handle.
        return new JSONObject(new JSONObject(call("GET", sWorker, null).body()).getString("json-payload")).getString("handle");
    }

    private static java.net.http.HttpResponse<String> execute(String sDoc, String sOp) throws Exception {
        return call("POST", sDoc + "/execute", sOp);
    }

    private static void assertPayload(String sOperations, String sAnswer) {
        // Unwraps json-payload and compares only its operations array, in its serialized form,
        // with the expected text.
        assertEquals(sOperations, new JSONObject(new JSONObject(sAnswer).getString("json-payload")).getJSONArray("operations").toString());
    }

    private static String clipboardBody(String sEvent) {
        return new JSONObject().put("clipboard-event", sEvent).toString();
    }

    private static JSONObject clipboardEvent(String sAnswer) {
        return new JSONObject(new JSONObject(sAnswer).getString("clipboard-event"));
    }
}
