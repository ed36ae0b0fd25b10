package com.calralia.office.tools.common.memory;

import com.calralia.java.ConcurrentList;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

import com.sun.management.GcInfo;

/**
 * Simple memory observer.
 *
 */
public class MemoryObserver implements NotificationListener {
    // get MemPool that supports memory usage thresholds
    final static private MemoryPoolMXBean thresholdMemPool = getThresholdMemPool();

    // last value given to setPercentageUsageThreshold
    private static volatile double percentageUsageThreshold = 0;

    private static final AtomicLong heapThresholdNotifications = new AtomicLong();
    private static final AtomicLong docsNotLoadedDueToMemPressure = new AtomicLong();

    // the instance
    final static private MemoryObserver memoryObserver = new MemoryObserver();

    // List to hold registered listeners
    private final ConcurrentList<MemoryListener> registeredListeners;

    /**
     * The single instance is built during class initialization and registers with no filter and no
     * handback, so it receives every memory notification type and has to filter them itself.
     */
    private MemoryObserver() {
        registeredListeners = new ConcurrentList<>();
        MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        NotificationEmitter emitter = (NotificationEmitter) mbean;
        emitter.addNotificationListener(this, null, null);
    }

    public static synchronized MemoryObserver getMemoryObserver() {
        return memoryObserver;
    }

    public static MemoryObserver get() {
        return memoryObserver;
    }

    /**
     * Register memory listener instances in order to notify them about memory shortness.
     * Listeners need to free already allocated memory by them, otherwise a threshold
     * excess will be notified again quite soon.
     * @param listener The listener to register
     * @return false if the listener couldn't be stored otherwise true
     */
    public boolean addListener(MemoryListener listener) {
        return registeredListeners.add(listener);
    }

    /**
     * Unregister previously registered memory listeners
     * @param listener The listener to remove from the internal list
     * @return true if the listener could be removed otherwise false
     */
    public boolean removeListener(MemoryListener listener) {
        return registeredListeners.remove(listener);
    }

    /**
     * Sets the threshold for this memory manager. The threshold is determined
     * by the percentageUsageThreshold: 1.0 means 100%
     *
     * @param percentageUsageThreshold
     *            percentage usage threshold
     */
    public static void setPercentageUsageThreshold(double percentageUsageThreshold) {
        // For example, a max of 1,000,000,000 bytes and 0.8 gives a threshold of 800,000,000. If
        // the pool's max is undefined, getMax returns -1. A negative result, or one above a
        // defined max, makes setUsageThreshold throw IllegalArgumentException.
        long maxMemory = thresholdMemPool.getUsage().getMax();
        long threshold = (long) (maxMemory * percentageUsageThreshold);
        thresholdMemPool.setUsageThreshold(threshold);
        MemoryObserver.percentageUsageThreshold = percentageUsageThreshold;
    }

    /**
     * Check if the threshold of this memory manager has been exceeded
     *
     * @return true if the threshold has been exceeded
     */
    public static boolean isUsageThresholdExceeded() {
        // The document loader asks this before each load and refuses the load on true, so every
        // true answer is counted as a document not loaded.
        final boolean exceeded = thresholdMemPool.isUsageThresholdExceeded();
        if (exceeded) {
            docsNotLoadedDueToMemPressure.incrementAndGet();
        }
        return exceeded;
    }

    public String getObservedMemPoolName() {
        return thresholdMemPool.getName();
    }

    public long getObservedMemPoolMaxSize() {
        return thresholdMemPool.getUsage().getMax();
    }

    public long getMemPoolThreshold() {
        return thresholdMemPool.getUsageThreshold();
    }

    public long getObservedMemPoolPeakUsage() {
        return thresholdMemPool.getPeakUsage().getUsed();
    }

    public long getObservedMemPoolThresholdCount() {
        return thresholdMemPool.getUsageThresholdCount();
    }

    /**
     * Heap that can still be allocated: the maximum heap minus the used part of the current heap.
     */
    public long getCalcFreeHeapSize() {
        final Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public long getMaxHeapExceedThreshold() {
        return (long) (Runtime.getRuntime().maxMemory() * percentageUsageThreshold);
    }

    public long getCountHeapThresholdNotifications() {
        return heapThresholdNotifications.get();
    }

    public long getNumOfDocsNotLoadedDueToMemPressure() {
        return docsNotLoadedDueToMemPressure.get();
    }

    /**
     * Collections run by all garbage collectors of the JVM.
     */
    public long getNumOfGCTriggered() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream().mapToLong(gc -> Math.max(0, gc.getCollectionCount())).sum();
    }

    /**
     * UTC start time of the latest collection, or the JVM start time if none has run yet.
     */
    public LocalDateTime getGCLastTriggered() {
        long lastStart = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            final GcInfo info = (gc instanceof com.sun.management.GarbageCollectorMXBean) ? ((com.sun.management.GarbageCollectorMXBean) gc).getLastGcInfo() : null;
            if (null != info) {
                lastStart = Math.max(lastStart, info.getStartTime());
            }
        }
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime() + lastStart), ZoneOffset.UTC);
    }

    private static MemoryPoolMXBean getThresholdMemPool() {
    	MemoryPoolMXBean thresholdMemPool = null;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // Takes the first heap pool in platform order that supports usage thresholds. The
            // result is null when no pool qualifies.
            if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
                thresholdMemPool = pool;
                break;
            }
        }
        return thresholdMemPool;
    }

    /**
     * Implementation of handleNotification() of the interface
     * javax.management.NotificationListener.
     * This method will be called by the Java Virtual Machine in order to notify
     * us that a high memory threshold break has occurred.
     *
     * @param notification The JMX Notification description
     * @param handback The handback object given on registration
     */
    @Override
    public void handleNotification(Notification notification, Object handback) {
        // Only usage-threshold crossings are handled; collection-threshold and other notification
        // types are ignored.
        if (notification.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
            heapThresholdNotifications.incrementAndGet();

        	// Iterating a snapshot lets listeners add or remove themselves during the callback
        	// without affecting this loop.
        	List<MemoryListener> listeners = registeredListeners.getSnapshot();
        	// Usage is read once, so every listener gets the same figures. These may differ from
        	// the figures carried in the notification itself.
        	MemoryUsage memUsage = thresholdMemPool.getUsage();
        	long maxMemory = memUsage.getMax();
        	long usedMemory = memUsage.getUsed();
            // notify interested listeners that call for free memory was issued
            for (MemoryListener listener : listeners) {
                // Each call is guarded separately, so one failing listener neither skips the
                // others nor throws into the notification delivery.
                try {
                    listener.memoryTresholdExceeded(usedMemory, maxMemory);
                } catch(Throwable t) {
                	// just protect against malicious or careless empty implementations
                }
            }
        }

    }

    public interface MemoryListener {
        /**
         * When implemented call for free memory by own instance variables.
         * @param used Memory that is currently allocated
         * @param max Maximum amount of memory available
         */
        public void memoryTresholdExceeded(long used, long max);
    }
}
