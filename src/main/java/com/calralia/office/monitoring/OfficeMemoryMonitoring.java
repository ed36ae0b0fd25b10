/*
 * Publishes heap and memory-pool statistics as read-only JMX attributes, declared both through
 * udojava JMXBean annotations and Spring's ManagedResource, with the class registered as a Spring
 * service. Every getter except the heap maximum reads from the MemoryObserver singleton on each
 * call, so attribute values are live and this class keeps no state of its own.
 */
package com.calralia.office.monitoring;

import com.calralia.office.monitoring.api.IMonitoringMemory;
import com.calralia.office.tools.common.memory.MemoryObserver;
import com.udojava.jmx.wrapper.JMXBean;
import com.udojava.jmx.wrapper.JMXBeanAttribute;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Service;

@JMXBean
@ManagedResource(objectName = "com.calralia.office:name=OfficeMemoryMonitoring")
@Service
public class OfficeMemoryMonitoring implements IMonitoringMemory {
    /**
     * Equals the domain part of the ManagedResource object name above.
     */
    public final static String DOMAIN = "com.calralia.office";

    public OfficeMemoryMonitoring() {
        super();
    }

    @JMXBeanAttribute(name = "Observed_MemPool_Name")
    public String getObserved_MemPool_Name() {
        return MemoryObserver.get().getObservedMemPoolName();
    }

    @JMXBeanAttribute(name = "Observed_MemPool_MaxSize")
    public long getObserved_MemPool_MaxSize() {
        return MemoryObserver.get().getObservedMemPoolMaxSize();
    }

    @JMXBeanAttribute(name = "Observed_MemPool_ExceedThreshold")
    public long getObserved_MemPool_ExceedThreshold() {
        return MemoryObserver.get().getMemPoolThreshold();
    }

    @JMXBeanAttribute(name = "Observed_MemPool_PeakUsage")
    public long getObserved_MemPool_PeakUsage() {
        return MemoryObserver.get().getObservedMemPoolPeakUsage();
    }

    @JMXBeanAttribute(name = "Observed_MemPool_ExceedThresholdNotification_Count")
    public long getObserved_MemPool_ExceedThresholdNotification_Count() {
        return MemoryObserver.get().getObservedMemPoolThresholdCount();
    }

    @JMXBeanAttribute(name = "Heap_EstimatedFreeSize")
    public long getHeap_EstimatedFreeSize() {
        return MemoryObserver.get().getCalcFreeHeapSize();
    }

    @JMXBeanAttribute(name = "Heap_MaxSize")
    public long getHeap_MaxSize() {
        // Comes from the JVM rather than the observer; the JDK returns Long.MAX_VALUE when no heap
        // limit is set.
        return Runtime.getRuntime().maxMemory();
    }

    @JMXBeanAttribute(name = "Heap_ExceedThreshold")
    public long getHeap_ExceedThreshold() {
        return MemoryObserver.get().getMaxHeapExceedThreshold();
    }

    @JMXBeanAttribute(name = "Heap_ExceedThresholdNotification_Count")
    public long getHeap_ExceedThresholdNotification_Count() {
        return MemoryObserver.get().getCountHeapThresholdNotifications();
    }

    @JMXBeanAttribute(name = "Documents_NotLoadedDueTo_MemoryPressure_Count")
    public long getDocuments_NotLoadedDueTo_MemoryPressure_Count() {
        return MemoryObserver.get().getNumOfDocsNotLoadedDueToMemPressure();
    }

    @JMXBeanAttribute(name = "GC_Triggered_Count")
    public long getGC_Triggered_Count() {
        return MemoryObserver.get().getNumOfGCTriggered();
    }

    @JMXBeanAttribute(name = "GC_Last_Triggered")
    public String getGC_Last_Triggered() {
        LocalDateTime gcLastRun = MemoryObserver.get().getGCLastTriggered();
        // atZone only attaches the UTC zone and does not shift the clock fields, so the stored
        // time is treated as UTC. A stored 10:15:30 renders as something like ...T10:15:30Z[UTC].
        // If the observer returns null, atZone throws a NullPointerException.
        ZonedDateTime zoneDateTime = gcLastRun.atZone(TimeZone.getTimeZone("UTC").toZoneId());
        return zoneDateTime.toString();
    }
}
