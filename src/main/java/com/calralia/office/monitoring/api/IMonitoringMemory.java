/*
 * Declares read-only getters for memory-pool, heap and garbage-collection figures; IMonitoring
 * does not extend this interface, so its implementors need not provide these.
 */
package com.calralia.office.monitoring.api;

public interface IMonitoringMemory {

    public String getObserved_MemPool_Name();
    public long getObserved_MemPool_MaxSize();
    public long getObserved_MemPool_PeakUsage();
    public long getObserved_MemPool_ExceedThreshold();
    public long getObserved_MemPool_ExceedThresholdNotification_Count();
    public long getDocuments_NotLoadedDueTo_MemoryPressure_Count();
    public long getHeap_EstimatedFreeSize();
    public long getHeap_MaxSize();
    public long getHeap_ExceedThreshold();
    public long getHeap_ExceedThresholdNotification_Count();
    public long getGC_Triggered_Count();
    /**
     * Returned as a String, unlike the long GC count above.
     */
    public String getGC_Last_Triggered();
}
