/*
 * Extends the monitoring wrapper but replaces its per-call logging. impl_done folds each call's
 * duration into a per-method entry of {count, total, max}, whatever the result, and logs the
 * running figures at debug. dispose logs them once at info before disposing the wrapped client.
 * The stats map is a TreeMap guarded by synchronizing on itself, so concurrent calls update it one
 * at a time and the report lists methods in alphabetical order.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.LogFactory;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;

// =============================================================================
/**
 * Passes every call to the wrapped client and keeps per method the count, total and maximum
 * duration; logs them after each call and once more on dispose.
 */
public class CalcEngineClientPerformanceMeasurement extends CalcEngineClientMonitoring {

    //--------------------------------------------------------------------------
    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientPerformanceMeasurement.class);

    //--------------------------------------------------------------------------
    private CalcEngineClientPerformanceMeasurement(ICalcEngineClient iWrapped) {
        super(iWrapped);
    }

    //--------------------------------------------------------------------------
    public static CalcEngineClientPerformanceMeasurement create(ICalcEngineClient iWrapped) throws Exception {
        return new CalcEngineClientPerformanceMeasurement(iWrapped);
    }

    //--------------------------------------------------------------------------
    @Override
    public void dispose() throws Exception {
        synchronized (m_lStats) {
            LOG.info("calc engine performance : " + impl_toString());
        }
        super.dispose();
    }

    //--------------------------------------------------------------------------
    @Override
    protected void impl_done(String sMethod, String sDocHandle, Object aResult, long nStart) {
        final long nDuration = System.currentTimeMillis() - nStart;
        synchronized (m_lStats) {
            // computeIfAbsent creates a zeroed entry {0,0,0} the first time a method is seen;
            // because the count is incremented under the same lock, every entry in the map has a
            // count of at least 1.
            final long[] lStat = m_lStats.computeIfAbsent(sMethod, s -> new long[3]);
            lStat[0]++;
            lStat[1] += nDuration;
            lStat[2] = Math.max(lStat[2], nDuration);
            LOG.debug("calc engine performance : " + sMethod + " took " + nDuration + " ms; " + impl_toString());
        }
    }

    //--------------------------------------------------------------------------
    private String impl_toString() {
        final StringBuilder sStats = new StringBuilder();
        for (Map.Entry<String, long[]> aStat : m_lStats.entrySet()) {
            final long[] lStat = aStat.getValue();
            // The average uses integer division: durations of 40, 90 and 120 ms give count=3,
            // total 250, avg=83 and max=120. The count is never zero here, and both callers hold
            // the lock on m_lStats while this loop walks the map.
            sStats.append(aStat.getKey()).append("[count=").append(lStat[0]).append(" avg=").append(lStat[1] / lStat[0])
                  .append("ms max=").append(lStat[2]).append("ms] ");
        }
        return sStats.toString();
    }

    //--------------------------------------------------------------------------
    /** Method name to {count, total ms, max ms}. */
    private final Map<String, long[]> m_lStats = new TreeMap<>();
}
