package com.calralia.office.realtime.impl.calc;

import com.calralia.log.LogFactory;
import com.calralia.server.ServiceLookup;

import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.logging.Log;

/**
 * The queue of asynchronous spreadsheet load requests, worked off one after the other by a thread of its own from
 * {@link #startQueue()} until {@link #destroyQueue()}.
 */
public class AsyncLoadRequestQueue {

    private static final Log LOG = LogFactory.getLog(AsyncLoadRequestQueue.class);

    private final LinkedBlockingDeque<Request> m_requests = new LinkedBlockingDeque<>();
    private Thread m_worker = null;

    public AsyncLoadRequestQueue(ServiceLookup servicesDEPRECATED) {
    }

    public synchronized boolean isStarted() {
        return null != m_worker;
    }

    public synchronized void startQueue() {
        if (null == m_worker) {
            m_worker = new Thread(this::work, "spreadsheet-async-load");
            m_worker.setDaemon(true);
            m_worker.start();
        }
    }

    /**
     * Queues the request after those queued before it.
     */
    public void addRequest(Request request) {
        m_requests.add(request);
    }

    /**
     * Drops the queued requests of the document.
     */
    public void purgeDocumentRequests(String documentId) {
        m_requests.removeIf(request -> request.getDocumentId().equals(documentId));
    }

    public synchronized void destroyQueue() {
        m_requests.clear();
        if (null != m_worker) {
            m_worker.interrupt();
            m_worker = null;
        }
    }

    private void work() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                final Request request = m_requests.take();
                try {
                    request.run();
                } catch (RuntimeException e) {
                    LOG.error("RT connection: asynchronous load of " + request.getDocumentId() + " failed", e);
                }
            }
        } catch (InterruptedException e) {
            // the queue was destroyed
        }
    }
}
