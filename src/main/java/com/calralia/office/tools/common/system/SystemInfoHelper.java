package com.calralia.office.tools.common.system;

/**
 * Figures of the running Java VM.
 */
public class SystemInfoHelper {

    /**
     * The heap's maximum and used size in bytes.
     */
    public static class MemoryInfo {
        public final long maxHeapSize;
        public final long usedHeapSize;

        public MemoryInfo(long maxHeapSize, long usedHeapSize) {
            this.maxHeapSize = maxHeapSize;
            this.usedHeapSize = usedHeapSize;
        }
    }

    private SystemInfoHelper() {
    }

    public static MemoryInfo getMemoryInfo() {
        final Runtime runtime = Runtime.getRuntime();
        return new MemoryInfo(runtime.maxMemory(), runtime.totalMemory() - runtime.freeMemory());
    }
}
