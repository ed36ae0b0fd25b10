/*
 * Checks clients that CalcEngineClientFactory.getDirect builds in four modes: inline, HTTP against
 * a worker process the test starts, local where the factory starts its own workers from a
 * configured binary, and JMS against an in-process JMS worker. Each test creates documents, then
 * executes, copies, pastes, restores and destroys them, checking the returned ECalcEngineError
 * codes and the JSON written into the result buffers or clipboard events. The calc engine reads
 * its settings from the shared static SETTINGS, which is cleared before every test so one test's
 * hosts, ports and worker options do not reach the next. The JMS test instead sets a JVM system
 * property, and that property is not reset.
 */
package com.calralia.office.calcengine;

import static com.calralia.office.calcengine.CalcEngineTestSupport.FORMULA_OP;
import static com.calralia.office.calcengine.CalcEngineTestSupport.SETTINGS;
import static com.calralia.office.calcengine.CalcEngineTestSupport.call;
import static com.calralia.office.calcengine.CalcEngineTestSupport.client;
import static com.calralia.office.calcengine.CalcEngineTestSupport.freePort;
import static com.calralia.office.calcengine.CalcEngineTestSupport.isAlive;
import static com.calralia.office.calcengine.CalcEngineTestSupport.startWorker;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office_communication.jms.core.plain.JMSClientBase;
import com.calralia.office_communication.office.jms.worker.CalcEngineJMSWorker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Clients from CalcEngineClientFactory.getDirect in each mode, each through the calls of ICalcEngineClient. */
class CalcEngineClientFactoryTest {

    @BeforeEach
    void settings() {
        // SETTINGS is a static Properties object shared by all tests, and the engine reads it on
        // every lookup, so it must be emptied before the defaults below are set again.
        SETTINGS.clear();
        SETTINGS.setProperty("calcengine.request.timeout", "10000");
        SETTINGS.setProperty("calcengine.performance-tests", "true");
    }

    @Test
    void inlineCopyThenPasteBetweenDocuments() throws Exception {
        final ICalcEngineClient iClient = client(ECalcEngineMode.E_INLINE, new CalcEngineDescriptor());
        final String sDoc1 = iClient.createDocument();
        final String sDoc2 = iClient.createDocument();
        final StringBuffer sResult = new StringBuffer();
        // FORMULA_OP puts 1 in A1, 2 in B1 and =SUM(A1:B1)*10 in C1, so the answer carries the
        // computed cell at [2,0] (column C, row 1) with (1+2)*10 = 30.
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sDoc1, FORMULA_OP, sResult));
        assertTrue(sResult.toString().contains("\"start\":[2,0],\"contents\":[[30]]"), sResult.toString());

        // A null handle is passed in, and the copy call fills sClipboardHandle, which the paste
        // below reads back. The range [0,0]..[2,0] covers A1 to C1.
        final CalcEngineClipBoardEvent aCopy = event(null, "{\"start\":[0,0],\"end\":[2,0]}");
        assertEquals(ECalcEngineError.E_NONE, iClient.copy(sDoc1, aCopy));
        // In inline mode a successful copy leaves sCopyOperationsJSON unset.
        assertNull(aCopy.sCopyOperationsJSON);
        final CalcEngineClipBoardEvent aPaste = event(aCopy.sClipboardHandle, "{\"start\":[0,2]}");
        assertEquals(ECalcEngineError.E_NONE, iClient.paste(sDoc2, aPaste));
        // Pasting at [0,2] moves the block down two rows, so the relative reference A1:B1 becomes
        // A3:B3.
        assertTrue(aPaste.sPasteOperationsJSON.contains("\"start\":[0,2],\"contents\":[[1,2,\"=SUM(A3:B3)*10\"]]"), aPaste.sPasteOperationsJSON);

        // Two operation strings are restored: A1 becomes 3 and B1 becomes =A1+C3. The later result
        // for B1 is 3, which equals A1 alone, so C3 counts as empty in the restored document.
        assertEquals(ECalcEngineError.E_NONE, iClient.restoreDocument(sDoc2, "{\"name\":\"changeCells\",\"start\":[0,0],\"contents\":[[3]]}",
            "{\"name\":\"changeCells\",\"start\":[1,0],\"contents\":[[\"=A1+C3\"]]}"));
        sResult.setLength(0);
        // An empty operation list does no edits, but the answer still lists the recalculated
        // cells.
        iClient.executeOperation(sDoc2, "[]", sResult);
        assertEquals("{\"operations\":[{\"name\":\"changeCells\",\"sheet\":0,\"start\":[1,0],\"contents\":[[3]]}]}", sResult.toString());
        iClient.destroyDocument(sDoc1);
        // Once the document is destroyed, its handle is no longer known and gives E_DOCUMENT_LOST
        // instead of an exception.
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, iClient.executeOperation(sDoc1, FORMULA_OP, sResult));
        assertTrue(iClient.getVersion().length() > 0);
        iClient.setLogLevel(ELogLevel.E_INFO);
        iClient.dispose();
    }

    @Test
    void httpClientGivesTimeoutAndDocumentLost() throws Exception {
        final int nPort = freePort();
        final Process aWorker = startWorker(nPort, "-s");
        try {
            SETTINGS.setProperty("calcengine.server.1.host", "127.0.0.1");
            SETTINGS.setProperty("calcengine.server.1.port", "" + nPort);
            SETTINGS.setProperty("calcengine.request.timeout", "1000");
            final ICalcEngineClient iClient = client(ECalcEngineMode.E_HTTP_CLIENT, new CalcEngineDescriptor());
            final String sDoc = iClient.createDocument();
            final StringBuffer sResult = new StringBuffer();
            assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sDoc, FORMULA_OP, sResult));
            // With -s the worker returns FORMULA_OP unchanged inside an operations array; no value
            // of 30 is computed.
            assertEquals("{\"operations\":[" + FORMULA_OP + "]}", sResult.toString());
            final CalcEngineClipBoardEvent aCopy = event(null, "{\"start\":[0,0]}");
            assertEquals(ECalcEngineError.E_NONE, iClient.copy(sDoc, aCopy));
            final CalcEngineClipBoardEvent aPaste = event(aCopy.sClipboardHandle, "{\"start\":[0,1]}");
            assertEquals(ECalcEngineError.E_NONE, iClient.paste(sDoc, aPaste));
            assertTrue(aPaste.sPasteOperationsJSON.contains("\"start\":[0,0]"), aPaste.sPasteOperationsJSON);

            assertEquals(ECalcEngineError.E_TIMEOUT, iClient.executeOperation(sDoc, "{\"name\":\"simulateError\",\"error\":\"timeout\",\"delay\":3000}", sResult));
            assertEquals(ECalcEngineError.E_DOCUMENT_LOST, iClient.executeOperation("unknown-handle", FORMULA_OP, sResult));
            // After a timed-out request the same handle can still be restored and gives E_NONE.
            assertEquals(ECalcEngineError.E_NONE, iClient.restoreDocument(sDoc, FORMULA_OP, FORMULA_OP));
            iClient.setLogLevel(ELogLevel.E_DEBUG);
            iClient.destroyDocument(sDoc);
            iClient.dispose();
        } finally {
            // The worker is killed in finally so that a failed assertion does not leave the child
            // JVM running.
            aWorker.destroyForcibly();
        }
    }

    @Test
    void localReplacesLostAndRetiredWorkers(@TempDir Path aDir) throws Exception {
        final Path aBin = aDir.resolve("calcengineworker");
        // The script runs WorkerMain on this JVM with the test classpath and passes on every
        // argument the factory gives it through "$@".
        Files.writeString(aBin, "#!/bin/sh\nexec '" + CalcEngineTestSupport.JAVA + "' -cp '" + System.getProperty("java.class.path")
            + "' com.calralia.office.calcengine.worker.WorkerMain \"$@\"\n");
        // Owner-only rwx makes the script executable. Setting POSIX permissions needs a POSIX file
        // system, so this test needs one.
        Files.setPosixFilePermissions(aBin, PosixFilePermissions.fromString("rwx------"));
        final int nMinPort = freePort();
        SETTINGS.setProperty("calcengine.worker.bin", aBin.toString());
        SETTINGS.setProperty("calcengine.worker.port_range.min", "" + nMinPort);
        SETTINGS.setProperty("calcengine.worker.port_range.max", "" + (nMinPort + 20));
        SETTINGS.setProperty("calcengine.worker.init.timeout", "30000");
        // A maximum document count of 1 per worker is what makes a new document start another
        // worker process in this test.
        SETTINGS.setProperty("calcengine.worker.restart.trigger.max-doc-count", "1");

        final CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
        final ICalcEngineClient iClient = client(ECalcEngineMode.E_LOCAL, aDesc);
        final String sDoc1 = iClient.createDocument();
        // The factory has filled m_sServerURI with the chosen worker's address. The kill route
        // ends the process before it answers, so the call is expected to throw.
        assertThrows(Exception.class, () -> call("POST", aDesc.m_sServerURI + "/internal/kill", ""));
        final StringBuffer sResult = new StringBuffer();
        // The document lived only in the killed worker, so the client reports it as lost.
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, iClient.executeOperation(sDoc1, FORMULA_OP, sResult));

        final String sDoc2 = iClient.createDocument();
        final String sDoc3 = iClient.createDocument();
        // After two more documents, exactly two workers answer isalive within the range.
        assertEquals(2, IntStream.rangeClosed(nMinPort, nMinPort + 20).filter(p -> isAlive("http://127.0.0.1:" + p + "/calcengine")).count());
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sDoc2, FORMULA_OP, sResult));
        iClient.destroyDocument(sDoc2);
        // Destroying sDoc2 leaves one live worker, and sDoc3 on the remaining worker still
        // executes.
        assertEquals(1, IntStream.rangeClosed(nMinPort, nMinPort + 20).filter(p -> isAlive("http://127.0.0.1:" + p + "/calcengine")).count());
        assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sDoc3, FORMULA_OP, sResult));
        iClient.dispose();
    }

    @Test
    void jmsClientAgainstTheJmsWorker() throws Exception {
        // The broker URL goes through a system property on a free local port, and
        // CalcEngineJMSWorker.start reads it. The value stays set for the rest of the JVM.
        System.setProperty(JMSClientBase.PROP_BROKER_URL, "tcp://127.0.0.1:" + freePort());
        final CalcEngineJMSWorker aWorker = CalcEngineJMSWorker.start(true);
        try {
            final ICalcEngineClient iClient = client(ECalcEngineMode.E_JMS_CLIENT, new CalcEngineDescriptor());
            final String sDoc = iClient.createDocument();
            final StringBuffer sResult = new StringBuffer();
            assertEquals(ECalcEngineError.E_NONE, iClient.executeOperation(sDoc, FORMULA_OP, sResult));
            assertTrue(sResult.toString().contains("[[30]]"), sResult.toString());
            // Copy and paste here use the handle clip-1, which the caller supplies, rather than
            // one returned by copy.
            final CalcEngineClipBoardEvent aCopy = event("clip-1", "{\"start\":[0,0],\"end\":[2,0]}");
            assertEquals(ECalcEngineError.E_NONE, iClient.copy(sDoc, aCopy));
            final CalcEngineClipBoardEvent aPaste = event("clip-1", "{\"start\":[0,5]}");
            assertEquals(ECalcEngineError.E_NONE, iClient.paste(sDoc, aPaste));
            // Pasting at [0,5] moves the block down five rows, so A1:B1 becomes A6:B6.
            assertTrue(aPaste.sPasteOperationsJSON.contains("\"start\":[0,5],\"contents\":[[1,2,\"=SUM(A6:B6)*10\"]]"), aPaste.sPasteOperationsJSON);
            assertEquals(ECalcEngineError.E_DOCUMENT_LOST, iClient.executeOperation("unknown-handle", FORMULA_OP, sResult));
            iClient.destroyDocument(sDoc);
            iClient.dispose();
        } finally {
            aWorker.stop();
        }
    }

    /**
     * Builds a clipboard event with the fixed session session-1. A null handle lets copy fill one
     * in, and the range data is a JSON string with start and optional end cells.
     */
    private static CalcEngineClipBoardEvent event(String sClipboardHandle, String sRangeData) {
        final CalcEngineClipBoardEvent aEvent = new CalcEngineClipBoardEvent();
        aEvent.sUserSession = "session-1";
        aEvent.sClipboardHandle = sClipboardHandle;
        aEvent.sRangeData = sRangeData;
        return aEvent;
    }
}
