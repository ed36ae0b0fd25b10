/*
 * Decides which realtime document connections need an automatic save and performs the save within
 * a time budget per round. processStart records when a round began. process is then called for
 * each connection and returns false once the time since that start reaches the timeout. processEnd
 * clears the start time. getConnectionsToBeProcessed pre-filters a list with the same
 * mustBeProcessed rule that process applies again to each connection. When a configuration flag is
 * set, the operation queue is reset instead of saving the document.
 */
package com.calralia.office.realtime.impl;

import com.calralia.config.ConfigurationService;
import com.calralia.log.LogFactory;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public class FailSafeSaveProcessor implements IConnectionProcessor {

    private static final Log LOG = LogFactory
        .getLog(FailSafeSaveProcessor.class);

    /**
     * Together with the interval below, at least 50 pending operations trigger a TOO_MANY_OPS
     * save.
     */
    private static final int MIN_OPERATIONS_FOR_FAILSAFESAVE = 50;
    /**
     * 60000 ms must have passed since the last save before the operation count above triggers a
     * save.
     */
    private static final int MIN_TIME_FOR_MANY_OPS_FAILSAFESAVE = 1000 * 60; // 60s
    /**
     * After 900000 ms since the last save, any pending operation at all triggers a
     * MODIFICATION_TIMEOUT save.
     */
    private static final int MAX_TIME_FOR_MODIFIED_FAILSAFESAVE = 1000 * 60 * 15; // 15 mins

    /**
     * Start of the current round; null outside a round, in which case process uses 0 as the
     * elapsed time and never reports the time as used up.
     */
    private Date m_lastProcessed;

    // Default is to save the document - this flag may be used in sizing/load tests to clear the
    // operation queue instead of saving!
    private boolean m_clearInsteadOfSave;

    public FailSafeSaveProcessor(ServiceLookup services) {
        m_lastProcessed = null;
        m_clearInsteadOfSave = false;

        // If no configuration service is registered, the flag stays false and documents are saved
        // normally.
        final ConfigurationService configService = ServiceLookupRegistry.get().getService(ConfigurationService.class);
        if (null != configService) {
            m_clearInsteadOfSave = configService.getBoolProperty("io.ox/office//module/fssResetOperationQueue", false);

            if (m_clearInsteadOfSave) {
                LOG.warn("RT connection: Warning - fail safe save is configured to clear the operation queue of the documents - this is for sizing tests only!");
            }
        }
    }

    @Override
    public void processStart(String poolName) {
        LOG.trace("RT connection: Fail safe save checks for documents to save for: " + (StringUtils.isEmpty(poolName) ? "unknown" : poolName));
        // process measures its time budget from this moment.
        m_lastProcessed = new Date();
    }

    @Override
    public boolean process(Connection connection, long timeoutInMS) {
        boolean continueToProcess = true;
        try {
            final Date nowStart = new Date();
            long timeElapsed = 0;
            if (null != m_lastProcessed) {
                // Time since the round started, compared below against the caller's budget.
                timeElapsed = getTimeDifference(m_lastProcessed, nowStart);
            }

            // if there is still time left, process...
            if (timeElapsed < timeoutInMS) {
                // The one-element array lets mustBeProcessed hand back the chosen reason alongside
                // its boolean result.
                final Connection.FailSafeSaveReason failSafeSaveReason[] = { null };
                if (mustBeProcessed(connection, nowStart, failSafeSaveReason)) {
                    if (m_clearInsteadOfSave) {
                        connection.resetOperationQueue();
                        Date nowEnd = new Date();
                        LOG.debug("RT connection: Fail safe save in sizing-test-mode - clearing operation queue needed: " + getTimeDifference(nowStart, nowEnd) + "ms");
                    } else {
                        connection.failSafeSaveDocument(failSafeSaveReason[0]);
                        Date nowEnd = new Date();
                        final long diff = getTimeDifference(nowStart, nowEnd);
                        // The save is logged at info level only when it took more than half the
                        // budget; for example, over 2500 ms with a 5000 ms timeout.
                        if (diff > timeoutInMS / 2) {
                            LOG.info("RT connection: Fail safe save - saving document needed: " + diff + "ms");
                        } else {
                            LOG.debug("RT connection: Fail safe save - saving document needed: " + diff + "ms");
                        }
                    }
                }
            } else {
                // do nothing, but return that no more processing must be done
                continueToProcess = false;
                LOG.trace("RT connection: Fail safe save - time is up");
            }
        } catch (Exception e) {
            // The exception is only logged and continueToProcess stays true, so the round goes on
            // with further connections.
            LOG.error("RT connection: Exception caught during failSafeSaveDocument", e);
        }

        return continueToProcess;
    }

    @Override
    public void processEnd() {
        LOG.trace("RT connection: Fail safe save process check round finished - waiting for next activation");
        // Clearing the start time means a later process call outside a round does not measure
        // against a stale start.
        m_lastProcessed = null;
    }

    @Override
    public List<WeakReference<Connection>> getConnectionsToBeProcessed(List<WeakReference<Connection>> sourceCollection) {
        // A null or empty source list is returned unchanged.
        List<WeakReference<Connection>> filteredList = sourceCollection;
        if ((null != sourceCollection) && (sourceCollection.size() > 0)) {

            final ArrayList<WeakReference<Connection>> filteredCollection = new ArrayList<>();
            final Iterator<WeakReference<Connection>> iter = sourceCollection.iterator();
            final Date nowStart = new Date();
            while (iter.hasNext()) {
                final WeakReference<Connection> connection = iter.next();
                // A collected referent yields null, which mustBeProcessed rejects, so such entries
                // are dropped. The reason array is null because only the decision is needed here.
                if (mustBeProcessed(connection.get(), nowStart, null)) {
                    filteredCollection.add(connection);
                }
            }

            filteredList = filteredCollection;
        }

        return filteredList;
    }

    private boolean mustBeProcessed(Connection connection, Date now, Connection.FailSafeSaveReason failSafeSaveReason[]) {
        boolean bProcess = false;
        // Disposed connections, connections already saving and connections whose last fail-safe
        // save left an error code other than NO_ERROR are skipped.
        if ((connection != null) && !connection.isDisposed() && !connection.isSaveInProgress() && (connection.getLastFailSafeSaveError().getCode() == ErrorCode.NO_ERROR.getCode())) {
            // The absolute value makes the result independent of argument order.
            final long diff = getTimeDifference(connection.getSaveTimeStamp(), now);

            final long ops = connection.getPendingOperationsCount();
            Connection.FailSafeSaveReason saveReason = null;

            // TOO_MANY_OPS is checked first. With 70 s and 60 ops it is chosen; with 70 s and 10
            // ops there is no save; with 16 min and 10 ops the reason is MODIFICATION_TIMEOUT;
            // with 16 min and 60 ops it is still TOO_MANY_OPS.
            if ((diff >= MIN_TIME_FOR_MANY_OPS_FAILSAFESAVE) && (ops >= MIN_OPERATIONS_FOR_FAILSAFESAVE)) {
                saveReason = Connection.FailSafeSaveReason.TOO_MANY_OPS;
            } else if ((diff >= MAX_TIME_FOR_MODIFIED_FAILSAFESAVE) && (ops > 0)) {
                saveReason = Connection.FailSafeSaveReason.MODIFICATION_TIMEOUT;
            }

            // The reason is stored even when it is null, so the caller sees null when no save is
            // due.
            if (null != failSafeSaveReason && failSafeSaveReason.length > 0) {
                failSafeSaveReason[0] = saveReason;
            }

            bProcess = (null != saveReason);
        }

        return bProcess;
    }

    private long getTimeDifference(Date d1, Date d2) {
        return Math.abs(d1.getTime() - d2.getTime());
    }

}
