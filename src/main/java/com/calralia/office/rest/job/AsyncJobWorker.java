/*
 * Wraps a fixed thread pool: addJob hands each job to the pool's queue, and shutdown ends the
 * pool. After shutdown, a rejected job is only logged and dropped. The threads are daemons, so a
 * running worker does not keep the JVM alive.
 */
package com.calralia.office.rest.job;

import com.calralia.log.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs queued jobs on a fixed number of background threads, in the order they came.
 */
public class AsyncJobWorker<T extends Runnable> {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(AsyncJobWorker.class);

    private static final AtomicInteger WORKERS = new AtomicInteger();

    private final ExecutorService executor;

    public AsyncJobWorker(int threads) {
        // The static counter numbers each worker, and all threads of one pool share its name, e.g.
        // "office-async-job-3" for the third worker created.
        final String name = "office-async-job-" + WORKERS.incrementAndGet();
        executor = Executors.newFixedThreadPool(threads, runnable -> {
            final Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void addJob(T job) {
        try {
            executor.execute(job);
        } catch (RejectedExecutionException e) {
            LOG.warn("Job not queued: the worker is shut down");
        }
    }

    /**
     * Drops the waiting jobs and stops the threads.
     */
    public void shutdown() {
        executor.shutdownNow();
    }
}
