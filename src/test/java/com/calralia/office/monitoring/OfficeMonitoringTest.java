/*
 * Checks that the office monitoring MBeans on the platform MBean server follow the events fed to
 * Statistics, with a host started by TestHost. Counters are read before the events and compared as
 * differences, so counts left by earlier activity in the same JVM don't matter. Document and
 * restore events go through the static handlers, while background save events go through the
 * Statistics service the host registers. The memory MBean's last GC time is checked after an
 * explicit System.gc(). The host is stopped in the finally block.
 */
package com.calralia.office.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.tools.doc.DocumentType;
import com.calralia.office.tools.monitoring.BackgroundSaveEvent;
import com.calralia.office.tools.monitoring.BackgroundSaveEventType;
import com.calralia.office.tools.monitoring.CreateEvent;
import com.calralia.office.tools.monitoring.DocumentEvent;
import com.calralia.office.tools.monitoring.ErrorType;
import com.calralia.office.tools.monitoring.OpenEvent;
import com.calralia.office.tools.monitoring.OpenType;
import com.calralia.office.tools.monitoring.RestoreDocEvent;
import com.calralia.office.tools.monitoring.RestoreDocEventType;
import com.calralia.office.tools.monitoring.Statistics;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZonedDateTime;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

class OfficeMonitoringTest {

    /**
     * Both object names below are read from this one server.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @Test
    void mbeansFollowTheStatisticsEvents(@TempDir Path dir) throws Exception {
        OfficeHost host = TestHost.start(dir);
        try {
            ObjectName office = new ObjectName("com.calralia.office:name=OfficeMonitoring");
            // Baselines, since the assertions compare deltas rather than absolute counts.
            long created = read(office, "DocumentsCreated_Text");
            long restored = read(office, "RestoreDocs_Current");

            Statistics.handleDocumentEvent(new CreateEvent(DocumentType.TEXT));
            // An error event and a null event follow the create, and the expected delta of exactly
            // one created text document shows that neither adds to that counter.
            Statistics.handleDocumentEvent(new DocumentEvent(DocumentType.TEXT, ErrorType.CREATE));
            Statistics.handleDocumentEvent(null);
            Statistics.handleRestoreDocEvent(new RestoreDocEvent(RestoreDocEventType.NEW_DOC));
            Statistics.handleRestoreDocEvent(new RestoreDocEvent(RestoreDocEventType.NEW_DOC));
            // Two new documents and one removed leave the current count one above its baseline.
            Statistics.handleRestoreDocEvent(new RestoreDocEvent(RestoreDocEventType.REMOVED_DOC));
            // The sizes sort to 100, 300 and 700, so the median expected below is 300.
            for (long size : new long[] { 700, 100, 300 }) {
                Statistics.handleDocumentEvent(new OpenEvent(DocumentType.PRESENTATION, OpenType.ODF, size));
            }
            assertEquals(created + 1, read(office, "DocumentsCreated_Text"));
            assertEquals(restored + 1, read(office, "RestoreDocs_Current"));
            assertEquals(300L, read(office, "DocumentsSizeMedian_Presentation"));

            // the background save manager feeds the instance the host registers
            BundleContext context = host.getBundleContext();
            // The background save events go to the instance registered as a service, not to the
            // static handlers used above.
            Statistics statistics = context.getService(context.getServiceReference(Statistics.class));
            statistics.handleBackgroundSaveDocEvent(new BackgroundSaveEvent(BackgroundSaveEventType.FSS_LAST_CYCLE_TIME_PER_DOC, 100));
            statistics.handleBackgroundSaveDocEvent(new BackgroundSaveEvent(BackgroundSaveEventType.FSS_LAST_CYCLE_TIME_PER_DOC, 300));
            // The cycle times 100 and 300 average to 200, and the reset event brings the average
            // back to 0.
            assertEquals(200L, read(office, "BackgroundSave_AverageTimePerDoc"));
            statistics.handleBackgroundSaveDocEvent(new BackgroundSaveEvent(BackgroundSaveEventType.FSS_LAST_CYCLE_TIME_PER_DOC_RESET));
            assertEquals(0L, read(office, "BackgroundSave_AverageTimePerDoc"));

            ObjectName memory = new ObjectName("com.calralia.office:name=OfficeMemoryMonitoring");
            // The mark is set one second back before the GC, so the last-triggered time has to
            // come after it; the attribute is a zoned date-time string.
            Instant before = Instant.now().minusSeconds(1);
            System.gc();
            assertTrue(ZonedDateTime.parse((String) server.getAttribute(memory, "GC_Last_Triggered")).toInstant().isAfter(before));
        } finally {
            host.stop();
        }
    }

    /**
     * Attributes are cast to Long, so an attribute of another type fails with ClassCastException.
     */
    private long read(ObjectName name, String attribute) throws Exception {
        return (Long) server.getAttribute(name, attribute);
    }
}
