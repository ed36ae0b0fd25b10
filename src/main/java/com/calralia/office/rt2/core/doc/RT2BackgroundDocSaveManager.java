/*
 * Runs one low-priority background thread that, about once a second, looks for modified documents
 * and saves them in the background (fail-safe save). Document processors are tracked in a map
 * keyed by document UID that holds weak references. The map is filled and emptied through the
 * created and disposed notification callbacks. On each pass the thread copies the map under its
 * lock, keeps the modified documents, asks mustBeProcessed for a save reason and calls save with
 * that reason. Each cycle's document count and timings go to Statistics, or are reset when nothing
 * was saved. afterPropertiesSet starts the thread after injection, and destroy stops and joins it
 * before triggering the emergency saver.
 */
package com.calralia.office.rt2.core.doc;

import com.calralia.config.ConfigurationService;
import com.calralia.exception.ExceptionUtils;
import com.calralia.office.rt2.core.config.RT2ConfigService;
import com.calralia.office.tools.annotation.ShutdownOrder;
import com.calralia.office.tools.common.EasyStopWatch;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.monitoring.BackgroundSaveEvent;
import com.calralia.office.tools.monitoring.BackgroundSaveEventType;
import com.calralia.office.tools.monitoring.Statistics;
import com.calralia.office.tools.service.logging.SpecialLogService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * {@link RT2BackgroundDocSaveManager}
 *
 * This class is responsible to start/stop background save processing of RT2DocProcessor instances
 * - documents to be saved will be checked every second.
 * 
 */
@Service
@ShutdownOrder(-10)
@ConditionalOnProperty(name="io.ox/office//module/backgroundSaveDoc", matchIfMissing=true)
public class RT2BackgroundDocSaveManager implements IDocNotificationHandler, IProcessDocCollection, InitializingBean, DisposableBean {

    /**
     * {@link ProcessingRunnable}
     *
     * inner Runnable implementation to pass a processing runnable to the constructor of a Thread instance.
     */
    private static class ProcessingRunnable implements Runnable {

        /**
         * Weak, so the runnable does not by itself keep the manager reachable before the thread
         * starts running.
         */
        final private WeakReference<IProcessDocCollection> m_handler;

        public ProcessingRunnable(IProcessDocCollection handler) {
            m_handler = new WeakReference<IProcessDocCollection>(handler);
        }

        @Override
        public void run() {
            // If the manager was collected before the thread ran, run returns at once and the
            // thread ends. Otherwise this strong local keeps the manager reachable for the whole
            // processing loop, which returns only on interrupt.
            IProcessDocCollection handler = m_handler.get();
            if (null != handler) {
                handler.processDocCollection();
            }
        }
    }

    // - Members ---------------------------------------------------------------

    private static final Logger log = LoggerFactory.getLogger(RT2BackgroundDocSaveManager.class);

    /**
     * The fully qualified class name, so the worker can be picked out in thread dumps.
     */
    private static final String BACKGROUND_SAVE_THREAD_NAME = RT2BackgroundDocSaveManager.class.getName();

    /**
     * These thresholds are published to Statistics and also used by mustBeProcessed, where the OT
     * value is chosen per document from its isOTEnabled flag.
     */
    private static final int MIN_OPERATIONS_FOR_FAILSAFESAVE = 50;           // default minimum number of operations for a normal client to trigger a fail-safe save.
    private static final int MIN_OPERATIONS_FOR_FAILSAFESAVE_FOR_OT = 200;   // default minimum number of operations for an OT client to trigger a fail-safe save.
    /**
     * Both times are in milliseconds and are compared with the distance between now and the
     * document's last save timestamp.
     */
    private static final int MIN_TIME_FOR_MANY_OPS_FAILSAFESAVE = 60000;     // 1 min
    private static final int MAX_TIME_FOR_MODIFIED_FAILSAFESAVE = 900000;    // 15 min

    /**
     * Set in afterPropertiesSet and cleared by stop after a successful join; stop holds the
     * instance lock while doing this.
     */
    private Thread m_backgroundThread = null;

    /**
     * Keyed by the docUID value and guarded by synchronizing on the map itself. Entries are
     * removed only in docProcessorDisposed, so a reference whose processor has been collected can
     * stay and yields null, which every reader skips.
     */
    private Map<String, WeakReference<IBackgroundSavable> > m_savableDocCollection = new HashMap<String, WeakReference<IBackgroundSavable> >();

    /**
     * When true, each document selected for saving is given DELETE_PENDING_OPERATIONS instead of
     * its computed reason.
     */
    private boolean m_clearInsteadOfSave = false;

    @Autowired
    private Statistics statistics;

    @Autowired
    private EmergencySaver emergencySaver;

    @Autowired
    private SpecialLogService specialLogService;

    @Autowired
    private ConfigurationService cfgService;

    @Autowired
    private RT2ConfigService rt2ConfigService;

    // - Implementation --------------------------------------------------------

    public RT2BackgroundDocSaveManager() {
    }

    /**
     * Runs after dependency injection: it reads configuration, publishes the thresholds, then
     * starts the worker. The null check on the thread keeps a repeated call from starting a second
     * worker.
     */
    @Override
    public void afterPropertiesSet() throws Exception {

        int minOperationsForFailSafeSaveText = MIN_OPERATIONS_FOR_FAILSAFESAVE;
        int minOperationsForFailSafeSaveSpreadsheet = MIN_OPERATIONS_FOR_FAILSAFESAVE;
        int minOperationsForFailSafeSavePresentation = MIN_OPERATIONS_FOR_FAILSAFESAVE;
        if (null != cfgService) {
            m_clearInsteadOfSave = cfgService.getBoolProperty("io.ox/office//module/fssResetOperationQueue", false);
            if (m_clearInsteadOfSave) {
                log.warn("RT2: Warning - fail safe save is configured to clear the operation queue of the documents - this is for sizing tests only!");
            }

            // Chosen per application type; with OT enabled only for text, for example, text gets
            // 200 while spreadsheet and presentation keep 50.
            minOperationsForFailSafeSaveText = rt2ConfigService.isOTEnabled("text") ? MIN_OPERATIONS_FOR_FAILSAFESAVE_FOR_OT : MIN_OPERATIONS_FOR_FAILSAFESAVE;
            minOperationsForFailSafeSaveSpreadsheet = rt2ConfigService.isOTEnabled("spreadsheet") ? MIN_OPERATIONS_FOR_FAILSAFESAVE_FOR_OT : MIN_OPERATIONS_FOR_FAILSAFESAVE;
            minOperationsForFailSafeSavePresentation = rt2ConfigService.isOTEnabled("presentation") ? MIN_OPERATIONS_FOR_FAILSAFESAVE_FOR_OT : MIN_OPERATIONS_FOR_FAILSAFESAVE;
        }

        if (null!=statistics) {
            statistics.setBackgroundSaveMinNumOfMsgForFasterSaveText(minOperationsForFailSafeSaveText);
            statistics.setBackgroundSaveMinNumOfMsgForFasterSaveSpreadsheet(minOperationsForFailSafeSaveSpreadsheet);
            statistics.setBackgroundSaveMinNumOfMsgForFasterSavePresentation(minOperationsForFailSafeSavePresentation);
            statistics.setBackgroundSaveMinTimeFasterSave(MIN_TIME_FOR_MANY_OPS_FAILSAFESAVE);
            statistics.setBackgroundSaveMaxTimeForSave(MAX_TIME_FOR_MODIFIED_FAILSAFESAVE);
        }

        // start up the background thread processing the savable documents
        if (m_backgroundThread==null) {
            m_backgroundThread = new Thread(new ProcessingRunnable(this));
            // One below normal priority, so the saving work yields to normal-priority threads.
            m_backgroundThread.setPriority(Thread.NORM_PRIORITY-1);
            m_backgroundThread.setName(BACKGROUND_SAVE_THREAD_NAME);
            m_backgroundThread.start();
        }
    }

    /**
     * Interrupts the worker and waits until it has left its loop; returns true only when a running
     * thread was joined. If the caller is interrupted while waiting, the flag is restored, the
     * thread field is kept and false is returned, which also makes destroy skip the emergency
     * save.
     */
    public synchronized boolean stop() {
        if (m_backgroundThread!=null) {
            try {
                m_backgroundThread.interrupt();
                m_backgroundThread.join();
                m_backgroundThread = null;
                return true;
            } catch (InterruptedException e) {
                log.debug("RT2: RT2BackgroundDocSaveManager InterruptedException caught preparing shutdown of the background saving thread", e);
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /**
     * Registers a new processor only if it supports background saving. A second registration with
     * the same UID replaces the earlier reference, and the replacement is logged at debug level
     * with a stack trace from the new Throwable.
     */
    @Override
    public void docProcessorCreated(RT2DocProcessor aCreatedInstance) {
        if (aCreatedInstance instanceof IBackgroundSavable) {
            synchronized (m_savableDocCollection) {
                IBackgroundSavable iSavableDoc = (IBackgroundSavable) aCreatedInstance;
                WeakReference<IBackgroundSavable> aWeakRef = new WeakReference<IBackgroundSavable>(iSavableDoc);
                WeakReference<IBackgroundSavable> aOldWeakRef = m_savableDocCollection.put(aCreatedInstance.getDocUID().getValue(), aWeakRef);
                if (aOldWeakRef!=null) {
                    specialLogService.log(Level.DEBUG, log, aCreatedInstance.getDocUID().getValue(), new Throwable(), "RT2BackgroundDocSaveManager.docProcessorCreated: There is a previous reference to the DocUID {} stored", aCreatedInstance.getDocUID());
                }
            }
        }
    }

    /**
     * Removes the entry by UID; a UID that was never registered, or was already removed, is only
     * logged.
     */
    @Override
    public void docProcessorDisposed(RT2DocProcessor aDisposedInstance) {
        if (aDisposedInstance instanceof IBackgroundSavable) {
            synchronized (m_savableDocCollection) {
                WeakReference<IBackgroundSavable> aOldWeakRef = m_savableDocCollection.remove(aDisposedInstance.getDocUID().getValue());
                if (aOldWeakRef==null) {
                    specialLogService.log(Level.DEBUG, log, aDisposedInstance.getDocUID().getValue(), new Throwable(), "RT2BackgroundDocSaveManager.docProcessorDisposed: Unknown DocUID {}!", aDisposedInstance.getDocUID());
                }
            }
        }
    }

    /**
     * Worker loop of the background thread: each pass snapshots the registry, filters it, saves
     * what is due, reports statistics and sleeps one second. It ends only through an interrupt,
     * seen either during the sleep or in the check after each document.
     */
    @Override
    public void processDocCollection() {
        boolean interrupted = false;
        while (!interrupted) {
            try {
                EasyStopWatch stopWatch = new EasyStopWatch();

                // The copy is taken under the map lock so that saving, which may be slow, runs
                // without blocking the created and disposed callbacks.
                List<WeakReference<IBackgroundSavable>> aAllSavableDocList = new ArrayList<WeakReference<IBackgroundSavable>>();
                synchronized (m_savableDocCollection) {
                    if (!m_savableDocCollection.isEmpty()) {
                        aAllSavableDocList.addAll(m_savableDocCollection.values());
                    }
                }

                List<WeakReference<IBackgroundSavable>> aSavableDocList = getDocumentsToBeSaved(aAllSavableDocList);
                Iterator<WeakReference<IBackgroundSavable>> iter = aSavableDocList.iterator();
                // A single timestamp for the whole pass, so every document in this cycle is judged
                // against the same time.
                Date aNow = new Date();

                if (iter.hasNext()) {
                    try {
                        int numOfDocumentsSaved = 0;

                        stopWatch.start();

                        while (iter.hasNext()) {
                            IBackgroundSavable aSavableDoc = iter.next().get();
                            BackgroundSaveReason eReason = BackgroundSaveReason.NO_REASON;
                            // Null means the processor has been garbage-collected. The assignment
                            // inside the condition keeps the reason for the save call below.
                            if (   (null!=aSavableDoc)
                                && (eReason=mustBeProcessed(aSavableDoc, aNow)) != BackgroundSaveReason.NO_REASON) {

                                if (m_clearInsteadOfSave) {
                                    eReason = BackgroundSaveReason.DELETE_PENDING_OPERATIONS;
                                }

                                // A failed save is not counted and leaves the processed flag
                                // untouched; the document stays in the registry and is checked
                                // again in later cycles.
                                boolean bSuccess = backgroundSaveDocument(aSavableDoc, eReason);
                                if (bSuccess) {
                                    aSavableDoc.setProcessedState(true);
                                    numOfDocumentsSaved++;
                                }
                            }

                            // Checked after every document so that stop need not wait for the
                            // whole list. Thread.interrupted clears the flag, and the catch below
                            // sets it again.
                            if (Thread.interrupted()) {
                                throw new InterruptedException();
                            }
                        }

                        long elapsedTime = stopWatch.stop();
                        if (numOfDocumentsSaved>0) {
                            // Integer division: 3 documents saved in 900 ms give 300 ms per
                            // document. The max keeps the divisor at least 1.
                            long timePerDoc = elapsedTime/Math.max(numOfDocumentsSaved, 1);
                            statistics.handleBackgroundSaveDocEvent(new BackgroundSaveEvent(BackgroundSaveEventType.FSS_LAST_CYCLE_DOC_COUNT, numOfDocumentsSaved));
                            statistics.handleBackgroundSaveDocEvent(new BackgroundSaveEvent(BackgroundSaveEventType.FSS_LAST_CYCLE_TIME, elapsedTime));
                            statistics.handleBackgroundSaveDocEvent(new BackgroundSaveEvent(BackgroundSaveEventType.FSS_LAST_CYCLE_TIME_PER_DOC, timePerDoc));
                            log.debug("RT2: FSS Pool contains {} document(s) to be saved - {} document(s) were saved in {} ms, time per document = {}",
                                    aSavableDocList.size(), numOfDocumentsSaved, elapsedTime, timePerDoc);

                        } else {
                            // There were candidates but none was saved, so the last-cycle figures
                            // are zeroed just as for an empty cycle.
                            resetBackgroundSaveMetrics();
                        }

                        // The save loop has already consumed the iterator here, so the processed
                        // flag of every known, still-reachable document is cleared at the end of
                        // each cycle that had candidates.
                        if (!iter.hasNext()) {
                            Iterator<WeakReference<IBackgroundSavable>> resetIter = aAllSavableDocList.iterator();
                            while (resetIter.hasNext()) {
                                IBackgroundSavable aSavableDoc = resetIter.next().get();
                                // reset the processed state of all known documents
                                if (null != aSavableDoc) {
                                    aSavableDoc.setProcessedState(false);
                                }
                            }
                        }

                    } catch (InterruptedException e) {
                        // Restores the flag and rethrows, so the outer catch ends the loop instead
                        // of the generic catch below swallowing the interrupt.
                        Thread.currentThread().interrupt();
                        interrupted = true;
                        throw new InterruptedException();
                    } catch (Exception e) {
                        // Any other failure is logged, and the loop goes on to the next cycle
                        // after the sleep.
                        log.error("RT2: Exception caught while FSS processes connections", e);
                    }
                } else {
                    resetBackgroundSaveMetrics();
                }
                // An interrupt during this sleep also ends the loop.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                interrupted = true;
            }
        }
    }

    /**
     * Reset background save metrics defined in {@link BackgroundSaveEventType}
     */
    private void resetBackgroundSaveMetrics() {
        statistics.handleBackgroundSaveDocEvent(new BackgroundSaveEvent(BackgroundSaveEventType.FSS_LAST_CYCLE_DOC_COUNT, 0L));
        statistics.handleBackgroundSaveDocEvent(new BackgroundSaveEvent(BackgroundSaveEventType.FSS_LAST_CYCLE_TIME, 0L));
        statistics.handleBackgroundSaveDocEvent(new BackgroundSaveEvent(BackgroundSaveEventType.FSS_LAST_CYCLE_TIME_PER_DOC_RESET));
    }

    /**
     * Catches every Throwable so that one failing document cannot end the worker thread; the
     * second save argument is passed as false.
     */
    private boolean backgroundSaveDocument(IBackgroundSavable aSavableDoc, BackgroundSaveReason eReason) {
        try {
            aSavableDoc.save(eReason, false);
            return true;
        } catch (Throwable t) {
            ExceptionUtils.handleThrowable(t);
            log.error("RT2: Exception caught while trying to background save document with DocUID: " + aSavableDoc.getUniqueID(), t);
        }
        return false;
    }

    /**
     * returns a filtered list RT2DocProcessor instances which must be saved
     *
     * @param  aSavableDocList
     *         an unfiltered list of available RT2DocProcssor instances.
     *
     * @return
     *         a list of RT2DocProcessor instances which must be processed
     */
    private List<WeakReference<IBackgroundSavable>> getDocumentsToBeSaved(List<WeakReference<IBackgroundSavable>> aSavableDocList) {
        // A null or empty input is returned unchanged. Otherwise a new list holds only the
        // references whose processor is still reachable and modified.
        List<WeakReference<IBackgroundSavable>> aFilteredList = aSavableDocList;
        if (null != aSavableDocList && !aSavableDocList.isEmpty()) {
            ArrayList<WeakReference<IBackgroundSavable>> aFilteredCollection = new ArrayList<WeakReference<IBackgroundSavable>>();
            Iterator<WeakReference<IBackgroundSavable>> iter = aSavableDocList.iterator();
            while (iter.hasNext()) {
                WeakReference<IBackgroundSavable> aSavableDocRef = iter.next();
                IBackgroundSavable aSavableDoc = aSavableDocRef.get();
                if (   aSavableDoc!=null
                    && aSavableDoc.isModified()) {
                    aFilteredCollection.add(aSavableDocRef);
                }
            }

            aFilteredList = aFilteredCollection;
        }
        return aFilteredList;
    }

    /**
    * returns if the given RT2DocProcessor instance must be processed (=saved)
    *
    * @param aSavableDoc
    *         the RT2DocProcessor instance to be checked.
    * @param now
    *         the current date
    *
    * @return
    *         if the RT2DocProcessor instance must be processed or not.
    *
    */
    private BackgroundSaveReason mustBeProcessed(IBackgroundSavable aSavableDoc, Date now) {
        // A save is due when enough time has passed since the last save and enough operations are
        // pending. For a non-OT document saved 70 s ago with 60 pending ops, 70000 >= 60000 and 60
        // >= 50 give TOO_MANY_OPS. With 10 ops after 16 min, 960000 >= 900000 and 10 > 0 give
        // MODIFICATION_TIMEOUT. With 10 ops after 5 min the result is NO_REASON. An OT document
        // needs 200 ops for the first case.
        BackgroundSaveReason eReason = BackgroundSaveReason.NO_REASON;
        if (shouldBeSaved(aSavableDoc)) {
            long diff = getTimeDifference(aSavableDoc.getLastSaveTimeStamp(), now.getTime());
            final long nOps = aSavableDoc.getPendingOperationsCount();
            final int minOpsForFasterFailSafeSave = aSavableDoc.isOTEnabled() ? MIN_OPERATIONS_FOR_FAILSAFESAVE_FOR_OT : MIN_OPERATIONS_FOR_FAILSAFESAVE;

            if ( (diff >= MIN_TIME_FOR_MANY_OPS_FAILSAFESAVE) &&
                 (nOps >= minOpsForFasterFailSafeSave) ) {
                eReason = BackgroundSaveReason.TOO_MANY_OPS;
            } else if (diff >= MAX_TIME_FOR_MODIFIED_FAILSAFESAVE && nOps > 0) {
                eReason = BackgroundSaveReason.MODIFICATION_TIMEOUT;
            }
        }
       return eReason;
    }

    /**
     * Excludes documents that are null or disposed, unmodified, currently saving, or whose last
     * save ended in an error; error codes are compared by their numeric value.
     */
    private boolean shouldBeSaved(IBackgroundSavable aSavableDoc) {
        return  isInValidState(aSavableDoc) &&
                aSavableDoc.isModified() &&
                !aSavableDoc.isSaveInProgress() &&
                aSavableDoc.getLastSaveErrorCode().getCode() == ErrorCode.NO_ERROR.getCode();
    }

    private boolean isInValidState(IBackgroundSavable aSavableDoc) {
        return aSavableDoc != null && !aSavableDoc.isDisposed();
    }

    /**
     * The absolute value keeps the result non-negative even when the last save timestamp is later
     * than now.
     */
    private long getTimeDifference(long t1, long t2) {
        return Math.abs(t2-t1);
    }

    /**
     * Spring shutdown callback. The emergency save runs only after stop has joined the worker, so
     * it does not overlap with a background save started by that thread.
     */
    @Override
    public void destroy() throws Exception {
        if (stop()) {
            emergencySaver.emergencySave();
        }
    }
}
