/*
 * Buffers operation chunks in a concurrent queue and writes them out later on a timer thread
 * through a StoreOperationData processor that is held only weakly. appendOperations can be called
 * from any thread and only enqueues. The timer task starts after 10 s and repeats with a 10 s
 * delay. Each run polls and stores entries until the queue is empty or more than 2 s have passed,
 * so leftovers wait for the next run. dispose stops the timer and discards anything still queued.
 */
package com.calralia.office.backup.manager.impl;

import com.calralia.log.Log;
import com.calralia.office.tools.message.MessageChunk;
import com.calralia.office.tools.directory.DocRestoreID;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AsyncBackupWorker {

    final private static org.apache.commons.logging.Log LOG = Log.loggerFor(AsyncBackupWorker.class);

    final private static long WRITEBACK_OPERATIONS_TIMER_PERIOD = 10000;  // Milliseconds
    final private static long WRITEBACK_ACTIVE_TIME = 2000;  // Milliseconds

    final private Queue<OperationDocData> pendingDocData = new ConcurrentLinkedQueue<>();

    private Timer timer = new Timer("com.calralia.office.backup.DocumentBackupManager");
    private TimerTask writeBackTimerTask = null;

    final private Object sync = new Object();

    /**
     * Weak reference: once the processor has been garbage collected, polled entries are dropped
     * without being stored.
     */
    final private WeakReference<StoreOperationData> storeOperationDataProcessor;

    public AsyncBackupWorker(StoreOperationData storeOpsData) {
        storeOperationDataProcessor = new WeakReference<>(storeOpsData);

        writeBackTimerTask = new TimerTask() {

            @Override
            public void run() {

                long timeStart = System.currentTimeMillis();
                boolean timeout = false;
                while (!timeout) {

                    try {
                        final OperationDocData currOpsDocData = pendingDocData.poll();

                        if (null == currOpsDocData) {
                            return;
                        }

                        StoreOperationData storeOperationData = storeOperationDataProcessor.get();
                        if (null != storeOperationData) {
                            storeOperationData.storePendingOperationsToDocumentState(currOpsDocData.getID(), currOpsDocData.getOperations(), currOpsDocData.getOSN());
                        }
                    }
                    catch (Exception e) {
                        // A failing entry is logged and lost, and the loop goes on with the next
                        // entry.
                        LOG.warn("RT connection: Exception caught while trying to save operations to backup file", e);
                    }

                    // The time is checked only after each entry, so one slow store can overrun the
                    // limit. With a start at 0 ms, an entry finishing at 2001 ms ends the run.
                    timeout = (System.currentTimeMillis() - timeStart) > WRITEBACK_ACTIVE_TIME;
                }
            }
        };

        timer.schedule(writeBackTimerTask, WRITEBACK_OPERATIONS_TIMER_PERIOD, WRITEBACK_OPERATIONS_TIMER_PERIOD);
    }

    void appendOperations(DocRestoreID docResId, MessageChunk actionChunk, int newOSN) {
        final OperationDocData opsData = new OperationDocData(docResId, actionChunk, newOSN);
        pendingDocData.add(opsData);
    }

    void dispose() {

        final Timer aTimer = timer;
        if (aTimer != null) {
            aTimer.cancel();
            aTimer.purge();
            timer = null;
        }

        writeBackTimerTask = null;

        // Runs after the timer is cancelled, so queued entries are discarded rather than flushed.
        pendingDocData.clear();
    }
}
