package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;
import com.sun.jersey.api.client.ClientHandlerException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

// =============================================================================
/**
 * Runs the calc engine in worker processes on this host (started through calcengine.worker.bin
 * on a port of calcengine.worker.port_range) and talks to them over HTTP.
 * New documents go to the active worker. A worker that dies or does not answer in time is
 * replaced; its documents answer E_DOCUMENT_LOST from then on. A worker that got
 * calcengine.worker.restart.trigger.max-doc-count documents is replaced for new documents and
 * shut down once its last document is destroyed. calcengine.worker.restart.reserve-count workers
 * are kept started in reserve.
 */
public class CalcEngineClientLocal implements ICalcEngineClient {

    //--------------------------------------------------------------------------
    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientLocal.class);

    //--------------------------------------------------------------------------
    private static class Worker {
        /**
         * The started process, checked with isAlive() before its worker is used and killed when
         * the worker is lost.
         */
        Process              aProcess;
        CalcEngineClientHTTP aClient;
        int                  nPort;
        /**
         * Documents ever created here: it is raised before each create and never lowered, so
         * destroyed documents still count towards retirement.
         */
        int                  nDocCount = 0;
        /**
         * Set once the worker takes no new documents; it is shut down when lDocs becomes empty.
         */
        boolean              bRetired  = false;
        /**
         * Set by impl_lost; from then on every call for its documents answers E_DOCUMENT_LOST
         * without contacting it.
         */
        boolean              bLost     = false;
        /**
         * Handles created on this worker and not yet destroyed.
         */
        final Set<String>    lDocs     = new HashSet<>();
    }

    //--------------------------------------------------------------------------
    private interface WorkerCall {
        /**
         * One request against a worker's HTTP client, so impl_call can give execute, restore, copy
         * and paste the same lost-worker handling.
         */
        ECalcEngineError call(CalcEngineClientHTTP aClient) throws Exception;
    }

    //--------------------------------------------------------------------------
    private CalcEngineClientLocal() {
    }

    //--------------------------------------------------------------------------
    public static CalcEngineClientLocal create() throws Exception {
        final CalcEngineClientLocal aInst = new CalcEngineClientLocal();
        // Starting the active worker and the reserve up front makes create() fail at once when no
        // worker can be started.
        aInst.impl_activeWorker();
        return aInst;
    }

    //--------------------------------------------------------------------------
    public synchronized void describeEnvironment(CalcEngineDescriptor aDesc) throws Exception {
        // May retire or start a worker first, then reports the URI of the active one.
        impl_activeWorker().aClient.describeEnvironment(aDesc);
    }

    //--------------------------------------------------------------------------
    @Override
    public String createDocument() throws Exception {
        final Worker aWorker;
        synchronized (this) {
            aWorker = impl_activeWorker();
            // Raised under the lock before the request, so the retirement check already counts
            // documents that are still being created.
            aWorker.nDocCount++;
        }
        // The request runs outside the lock. If it fails, nDocCount stays raised and no handle is
        // recorded.
        final String sHandle = aWorker.aClient.createDocument();
        synchronized (this) {
            // The handle is registered only after the worker answered, both on the worker and in
            // the lookup map.
            aWorker.lDocs.add(sHandle);
            m_lDocs.put(sHandle, aWorker);
        }
        return sHandle;
    }

    //--------------------------------------------------------------------------
    @Override
    public void destroyDocument(String sDocHandle) throws Exception {
        // Removed from the map first, so a second destroy of the same handle, or a destroy of an
        // unknown one, returns at once.
        final Worker aWorker = m_lDocs.remove(sDocHandle);
        // A lost worker has already been killed, so there is nothing to destroy.
        if (aWorker == null || aWorker.bLost) {
            return;
        }
        aWorker.aClient.destroyDocument(sDocHandle);
        synchronized (this) {
            aWorker.lDocs.remove(sDocHandle);
            // A retired worker lives only for its open documents, so the destroy of the last one
            // shuts it down.
            if (aWorker.bRetired && aWorker.lDocs.isEmpty()) {
                impl_shutdown(aWorker);
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError executeOperation(String sDocHandle, String sOp, StringBuffer sRet) throws Exception {
        // Each per-document method goes through impl_call, which looks up the worker from the
        // handle.
        return impl_call(sDocHandle, c -> c.executeOperation(sDocHandle, sOp, sRet));
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperations) throws Exception {
        return impl_call(sDocHandle, c -> c.restoreDocument(sDocHandle, lPagedOperations));
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError copy(String sSourceDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        return impl_call(sSourceDocumentHandle, c -> c.copy(sSourceDocumentHandle, aEvent));
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError paste(String sTargetDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        return impl_call(sTargetDocumentHandle, c -> c.paste(sTargetDocumentHandle, aEvent));
    }

    //--------------------------------------------------------------------------
    @Override
    public synchronized String getVersion() throws Exception {
        // May replace the active worker before asking it.
        return impl_activeWorker().aClient.getVersion();
    }

    //--------------------------------------------------------------------------
    @Override
    public synchronized void setLogLevel(ELogLevel eLevel) throws Exception {
        // Reaches every started worker, including reserve and retired ones; the first refusal
        // throws, and the workers after it keep their old level.
        for (Worker aWorker : m_lWorkers) {
            aWorker.aClient.setLogLevel(eLevel);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public synchronized void dispose() throws Exception {
        // Iterates a copy because impl_shutdown removes each worker from m_lWorkers.
        for (Worker aWorker : new ArrayList<>(m_lWorkers)) {
            impl_shutdown(aWorker);
        }
        m_aActive = null;
        // Reserve workers were already shut down through m_lWorkers, so clearing only drops the
        // references.
        m_lReserve.clear();
    }

    //--------------------------------------------------------------------------
    /**
     * A document of a lost worker answers E_DOCUMENT_LOST. A worker that dies during the call, or
     * does not answer in time, is lost (and killed).
     */
    private ECalcEngineError impl_call(String sDocHandle, WorkerCall iCall) throws Exception {

        // Unknown handles, including destroyed ones, also answer E_DOCUMENT_LOST.
        final Worker aWorker = m_lDocs.get(sDocHandle);
        if (aWorker == null || aWorker.bLost) {
            return ECalcEngineError.E_DOCUMENT_LOST;
        }

        ECalcEngineError eError = null;
        try {
            // Runs without the instance lock, so a slow document does not hold up calls for
            // others.
            eError = iCall.call(aWorker.aClient);
        } catch (ClientHandlerException ex) {
            // no connection: lost if the worker has ended
            if (!aWorker.aProcess.waitFor(1, TimeUnit.SECONDS)) {
                // The process still runs after a one-second wait, so the failure is not taken as a
                // lost worker and goes to the caller.
                throw ex;
            }
            // The process has ended, so the document is reported lost, and the check below then
            // hands the worker to impl_lost.
            eError = ECalcEngineError.E_DOCUMENT_LOST;
        }
        // && binds tighter than ||, so a worker is lost when a call failed and its process has
        // ended, or on any timeout. E.g. E_TIMEOUT from a running worker still kills it, while
        // another error from a running worker does not.
        if (eError != ECalcEngineError.E_NONE && !aWorker.aProcess.isAlive() || eError == ECalcEngineError.E_TIMEOUT) {
            impl_lost(aWorker);
        }
        return eError;
    }

    //--------------------------------------------------------------------------
    private synchronized void impl_lost(Worker aWorker) {
        LOG.warn("calc engine worker on port " + aWorker.nPort + " lost with " + aWorker.lDocs.size() + " document(s) ... kill it");
        // Set before the kill so impl_call and destroyDocument stop using the worker. Its handles
        // stay in m_lDocs and answer E_DOCUMENT_LOST.
        aWorker.bLost = true;
        // Killed without a shutdown request, since the worker may not be answering.
        aWorker.aProcess.destroyForcibly();
        m_lWorkers.remove(aWorker);
        // With m_aActive cleared, the next impl_activeWorker takes a reserve worker or starts a
        // new one.
        if (aWorker == m_aActive) {
            m_aActive = null;
        }
    }

    //--------------------------------------------------------------------------
    /**
     * The worker for new documents: replaced when it died or got its maximum of documents.
     */
    private synchronized Worker impl_activeWorker() throws Exception {

        final CalcEngineConfig aConfig = CalcEngineConfig.get();
        // A value of 0 or less turns retirement off.
        final int nMaxDocs = aConfig.getWorkerRestartTriggerMaxDocCount();

        if (m_aActive != null && !m_aActive.aProcess.isAlive()) {
            impl_lost(m_aActive);
        }
        // E.g. with a maximum of 100, the call that raises the count to 100 passes here first. The
        // next call retires the worker, so the 101st document goes to another worker.
        if (m_aActive != null && nMaxDocs > 0 && m_aActive.nDocCount >= nMaxDocs) {
            LOG.info("calc engine worker on port " + m_aActive.nPort + " got " + m_aActive.nDocCount + " documents ... retire it");
            m_aActive.bRetired = true;
            // With no open documents, destroyDocument would never trigger the shutdown, so it
            // happens now.
            if (m_aActive.lDocs.isEmpty()) {
                impl_shutdown(m_aActive);
            }
            m_aActive = null;
        }
        // Loops until a live worker is active. A reserve that died meanwhile is dropped and the
        // next one tried. A failed start throws from impl_startWorker and ends the loop.
        while (m_aActive == null) {
            final Worker aReserve = m_lReserve.poll();
            m_aActive = (aReserve == null) ? impl_startWorker() : aReserve;
            if (!m_aActive.aProcess.isAlive()) {
                impl_lost(m_aActive);
            }
        }
        // The reserve is topped up only after the active worker is settled. Each start waits until
        // the worker answers, so this can block for up to the init timeout per worker.
        while (m_lReserve.size() < aConfig.getWorkerRestartReserveCount()) {
            m_lReserve.add(impl_startWorker());
        }
        return m_aActive;
    }

    //--------------------------------------------------------------------------
    private Worker impl_startWorker() throws Exception {

        final CalcEngineConfig aConfig = CalcEngineConfig.get();
        final Worker aWorker = new Worker();
        aWorker.nPort = impl_findFreePort(aConfig.getWorkerPortRangeMin(), aConfig.getWorkerPortRangeMax());

        final List<String> lCommand = new ArrayList<>(List.of(aConfig.getWorkerBin(),
            "-p", Integer.toString(aWorker.nPort), "-i", "127.0.0.1", "-m", Long.toString(aConfig.getWorkerMaxMemInKB())));
        if (aConfig.isSimulatorOn()) {
            lCommand.add("-s");
        }
        LOG.info("start calc engine worker : " + lCommand);
        // inheritIO sends the worker's output to this process's own streams.
        aWorker.aProcess = new ProcessBuilder(lCommand).inheritIO().start();
        // a worker does not outlive this process
        Runtime.getRuntime().addShutdownHook(new Thread(aWorker.aProcess::destroy));
        // Each worker gets its own HTTP client with the configured request timeout.
        aWorker.aClient = CalcEngineClientHTTP.create("http://127.0.0.1:" + aWorker.nPort + "/calcengine", aConfig.getRequestTimeout());
        // Listed before the wait, so a later impl_findFreePort skips its port and impl_lost can
        // drop it.
        m_lWorkers.add(aWorker);

        // Polls isAlive() every 100 ms until the worker answers. An ended process or passing the
        // deadline kills the worker and throws. E.g. a 10000 ms init timeout allows at most about
        // 100 polls.
        final long nDeadline = System.currentTimeMillis() + aConfig.getWorkerInitTimeout();
        while (!aWorker.aClient.isAlive()) {
            if (!aWorker.aProcess.isAlive() || System.currentTimeMillis() > nDeadline) {
                impl_lost(aWorker);
                throw new Exception("calc engine worker on port " + aWorker.nPort + " not alive within " + aConfig.getWorkerInitTimeout() + " ms.");
            }
            Thread.sleep(100);
        }
        return aWorker;
    }

    //--------------------------------------------------------------------------
    private int impl_findFreePort(int nMin, int nMax) throws Exception {
        // Takes the first free port from nMin upward; ports of known workers are skipped without
        // probing.
        for (int nPort = nMin; nPort <= nMax; ++nPort) {
            final int nCheck = nPort;
            if (m_lWorkers.stream().anyMatch(w -> w.nPort == nCheck)) {
                continue;
            }
            // A brief bind proves the port is free, and the socket is closed again before the
            // worker binds it.
            try (ServerSocket aSocket = new ServerSocket(nPort, 1, InetAddress.getByName("127.0.0.1"))) {
                return nPort;
            } catch (Exception ex) {
                // in use
            }
        }
        throw new Exception("no free port in the calc engine worker port range " + nMin + ".." + nMax + ".");
    }

    //--------------------------------------------------------------------------
    private synchronized void impl_shutdown(Worker aWorker) throws Exception {
        LOG.info("shut down calc engine worker on port " + aWorker.nPort);
        // Removed first, so setLogLevel and dispose no longer reach it.
        m_lWorkers.remove(aWorker);
        try {
            // Asks the worker to exit; a failed request is ignored, since the wait below covers
            // it.
            aWorker.aClient.shutdown();
        } catch (Exception ex) {
            // it exits or is killed below
        }
        // The worker gets five seconds to exit on its own before it is killed.
        if (!aWorker.aProcess.waitFor(5, TimeUnit.SECONDS)) {
            aWorker.aProcess.destroyForcibly();
        }
        // The HTTP client is released last, after the process is gone.
        aWorker.aClient.dispose();
    }

    //--------------------------------------------------------------------------
    private Worker m_aActive = null;

    //--------------------------------------------------------------------------
    private final LinkedList<Worker> m_lReserve = new LinkedList<>();

    //--------------------------------------------------------------------------
    /** Every started worker not yet shut down or lost. */
    private final List<Worker> m_lWorkers = new ArrayList<>();

    //--------------------------------------------------------------------------
    private final Map<String, Worker> m_lDocs = new ConcurrentHashMap<>();
}
