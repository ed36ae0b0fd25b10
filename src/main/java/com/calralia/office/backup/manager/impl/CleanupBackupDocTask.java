/*
 * Periodically prunes backup documents that are orphaned or idle. Every 5 minutes, after a first
 * 5-minute delay, the task asks the controller for all known backup documents and fetches their
 * states from the document directory in one batch. A document is removed when the directory has no
 * state for it, or when this instance owns the state, the state is inactive and its time stamp is
 * at least 4 hours old. States owned by other instances are left alone. The constructor starts the
 * timer and dispose stops it.
 */
package com.calralia.office.backup.manager.impl;

import com.calralia.exception.ExceptionUtils;
import com.calralia.log.Log;
import com.calralia.office.backup.manager.DocumentBackupController;
import com.calralia.office.hazelcast.doc.DocumentDirectory;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentState;
import com.calralia.server.ServiceLookup;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

public class CleanupBackupDocTask {

    final private static org.apache.commons.logging.Log LOG = Log.loggerFor(CleanupBackupDocTask.class);

    final private static long CLEANUP_BACKUP_DOCUMENTS_TIMER_PERIOD = 300000;  // 5 minutes
    final private static long MAX_IDLE_TIME = 14400000;  // 4 hours

    final private static AtomicReference<CleanupBackupDocTask> REF = new AtomicReference<>();

    private Timer timer = new Timer("com.calralia.office.backup.CleanupBackupTask");
    private TimerTask timerTask = null;

    /**
     * Initializes a new {@link CleanupBackupDocTask}.
     *
     * @param servicesDEPRECATED The service look-up
     */
    public CleanupBackupDocTask(
            ServiceLookup servicesDEPRECATED,
            DocumentBackupController documentBackupController,
            DocumentDirectory documentDir) {

        timerTask = new TimerTask() {

            @Override
            public void run() {
                try {

                    LOG.debug("RT connection: Restore document checks document backup states");

                    // retrieve data from backup manager
                    Set<DocRestoreID> docsToCheck = documentBackupController.getDocuments();
                    final Map<DocRestoreID, DocumentState> docStates = documentDir.get(docsToCheck);

                    // retrieve unique instance ID to find out whether document is handled by this document manager
                    String uniqueInstanceID = documentBackupController.getUniqueInstanceID();

                    // Taken once per run, so every document in the batch is aged against the same
                    // instant.
                    final long currTimeStamp = (new Date()).getTime();
                    // remove document data, if time stamp not updated for a long time
                    for (DocRestoreID docResId : docsToCheck) {

                        final DocumentState docState = docStates.get(docResId);
                        if (null != docState) {

                            final String respInstanceId = docState.getUniqueInstanceId();

                            // Only documents this node is responsible for can age out here.
                            // Entries owned by another instance are skipped even if they are idle.
                            if (uniqueInstanceID.equals(respInstanceId)) {

                                final boolean active = docState.isActive();
                                final long timeStamp = docState.getTimeStamp();

                                // A state stamped exactly 14,400,000 ms ago is removed because the
                                // test is >=. One stamped 14,399,999 ms ago survives until a later
                                // run, up to 5 minutes later.
                                if (!active && ((currTimeStamp - timeStamp) >= MAX_IDLE_TIME)) {

                                    documentBackupController.removeDocument(docResId);

                                    LOG.debug("RT connection: Restore document removed from Hazecast due to max idle time reached, restoreId: " + docResId.toString());
                                }
                            }
                        } else {

                            // With no directory entry, the data is removed regardless of owner or
                            // age.
                            documentBackupController.removeDocument(docResId);

                            LOG.debug("RT connection: Restore document removed document data, because Hazelcast entry not found for restoreId: " + docResId.toString());
                        }
                    }
                }
                catch (Throwable e) {
                    // Catching Throwable keeps the timer alive. An uncaught exception in a
                    // TimerTask would end the Timer thread and cancel all later runs.
                    ExceptionUtils.handleThrowable(e);
                    LOG.warn("RT connection: Exception caught while checking hazelcast map entries", e);
                }
            }
        };
        timer.schedule(timerTask, CLEANUP_BACKUP_DOCUMENTS_TIMER_PERIOD, CLEANUP_BACKUP_DOCUMENTS_TIMER_PERIOD);
    }

    public void dispose() {
        final Timer aTimer = timer;
        if (aTimer != null) {
            aTimer.cancel();
            aTimer.purge();
            timer = null;
        }
    }
}
