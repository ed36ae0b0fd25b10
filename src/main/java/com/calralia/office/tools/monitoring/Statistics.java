/*
 * Counts document events in a concurrent map keyed by the triple of document type, event type and
 * sub-type. It keeps a bounded window of opened-document sizes per type for a median, tallies
 * restore-doc events per type, and holds the latest background-save readings. The static handlers
 * and the background-save handler write; the getters aggregate by scanning the counters on each
 * call, so their cost grows with the number of distinct keys. Counters only grow, and the only
 * state ever cleared is the per-document time average, which a RESET event sets back to zero.
 */
package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.doc.DocumentType;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the monitoring events of the office server. There is one instance: the static
 * handle...Event methods feed it, the host registers it as a service, and OfficeMonitoring reads it.
 * In every getter a null type means the sum over all types.
 */
public class Statistics {

    /**
     * Created eagerly at class load, so the static handlers can write before anyone calls get.
     */
    private static final Statistics INSTANCE = new Statistics();

    // Sizes kept per document type for the median: the last MAX_SIZES opened documents.
    private static final int MAX_SIZES = 1000;

    // Key: [DocumentType, EventType, OpType or null].
    private final Map<List<Object>, AtomicLong> m_counters = new ConcurrentHashMap<>();
    /**
     * EnumMap is not thread-safe, so every access to it is synchronized on the map itself.
     */
    private final Map<DocumentType, Deque<Long>> m_sizes = new EnumMap<>(DocumentType.class);
    private final Map<RestoreDocEventType, AtomicLong> m_restoreDocs = new ConcurrentHashMap<>();

    private volatile long m_bgSaveLastCycleDocCount = 0;
    private volatile long m_bgSaveLastCycleTime = 0;
    /**
     * Sum and count form one pair guarded by this, unlike the volatile single-value fields around
     * them.
     */
    private long m_bgSaveTimePerDocSum = 0;
    private long m_bgSaveTimePerDocCount = 0;
    private volatile long m_bgSaveMaxTimeForSave = 0;
    private volatile long m_bgSaveMinTimeFasterSave = 0;
    private volatile long m_bgSaveMinNumOfMsgText = 0;
    private volatile long m_bgSaveMinNumOfMsgSpreadsheet = 0;
    private volatile long m_bgSaveMinNumOfMsgPresentation = 0;

    private Statistics() {
    }

    public static Statistics get() {
        return INSTANCE;
    }

    /**
     * A null event is ignored.
     */
    public static void handleDocumentEvent(DocumentEvent event) {
        if (null == event) {
            return;
        }
        // Any other DocumentEvent kind, such as a create, keeps a null third key element.
        OpType opType = null;
        if (event instanceof OpenEvent) {
            opType = ((OpenEvent) event).getOpenType();
            INSTANCE.addDocumentSize(event.getDocumentType(), ((OpenEvent) event).getDocumentSize());
        } else if (event instanceof CloseEvent) {
            opType = ((CloseEvent) event).getCloseType();
        } else if (event instanceof SaveEvent) {
            opType = ((SaveEvent) event).getSaveType();
        } else if (event instanceof OperationsEvent) {
            opType = ((OperationsEvent) event).getOperationsType();
        }
        // Arrays.asList compares by elements, so equal triples share one counter; computeIfAbsent
        // is atomic on ConcurrentHashMap, so two first events for a key both land on the same
        // AtomicLong.
        INSTANCE.m_counters.computeIfAbsent(Arrays.asList(event.getDocumentType(), event.getEventType(), opType), k -> new AtomicLong()).incrementAndGet();
    }

    public static void handleRestoreDocEvent(RestoreDocEvent event) {
        if (null != event) {
            INSTANCE.m_restoreDocs.computeIfAbsent(event.getEventType(), k -> new AtomicLong()).incrementAndGet();
        }
    }

    public void handleBackgroundSaveDocEvent(BackgroundSaveEvent event) {
        switch (event.getEventType()) {
            case FSS_LAST_CYCLE_DOC_COUNT:
                // A plain volatile write is enough because each of these readings is replaced, not
                // accumulated.
                m_bgSaveLastCycleDocCount = event.getValue();
                break;
            case FSS_LAST_CYCLE_TIME:
                m_bgSaveLastCycleTime = event.getValue();
                break;
            case FSS_LAST_CYCLE_TIME_PER_DOC:
                synchronized (this) {
                    // Both fields change under the same lock as the synchronized average getter,
                    // so a reader never sees a sum without its count.
                    m_bgSaveTimePerDocSum += event.getValue();
                    m_bgSaveTimePerDocCount++;
                }
                break;
            case FSS_LAST_CYCLE_TIME_PER_DOC_RESET:
                synchronized (this) {
                    m_bgSaveTimePerDocSum = 0;
                    m_bgSaveTimePerDocCount = 0;
                }
                break;
        }
    }

    private void addDocumentSize(DocumentType type, long size) {
        synchronized (m_sizes) {
            // The window is per type: the 1001st size of one type drops that type's oldest, and
            // other types are unaffected.
            final Deque<Long> sizes = m_sizes.computeIfAbsent(type, k -> new ArrayDeque<>());
            sizes.addLast(size);
            if (sizes.size() > MAX_SIZES) {
                sizes.removeFirst();
            }
        }
    }

    private long count(DocumentType type, EventType eventType, OpType opType) {
        long sum = 0;
        for (Map.Entry<List<Object>, AtomicLong> entry : m_counters.entrySet()) {
            final List<Object> key = entry.getKey();
            // A null type or opType acts as a wildcard, and only eventType has to match exactly;
            // count(null, OPEN, null) sums every OPEN counter of every type and open kind,
            // including keys whose third element is null.
            if (((null == type) || (type == key.get(0))) && (eventType == key.get(1)) && ((null == opType) || (opType == key.get(2)))) {
                // The map iteration is weakly consistent, so increments made during the scan may
                // or may not be included.
                sum += entry.getValue().get();
            }
        }
        return sum;
    }

    private long restoreDocs(RestoreDocEventType type) {
        final AtomicLong count = m_restoreDocs.get(type);
        return (null == count) ? 0 : count.get();
    }

    public long getDocumentsCreated(DocumentType type) {
        // Create events are stored with a null sub-type, so the null wildcard here matches them.
        return count(type, EventType.CREATE, null);
    }

    public long getDocumentsOpened(DocumentType type, OpenType openType) {
        return count(type, EventType.OPEN, openType);
    }

    public long getDocumentsClosed(DocumentType type, CloseType closeType) {
        return count(type, EventType.CLOSE, closeType);
    }

    public long getDocumentsSaved(DocumentType type, SaveType saveType) {
        return count(type, EventType.SAVE, saveType);
    }

    public long getDocumentsOperations(DocumentType type, OperationsType operationsType) {
        return count(type, EventType.OPERATIONS, operationsType);
    }

    /**
     * Median size of the documents opened last, 0 when none was opened.
     */
    public long getDocumentsSizeMedian(DocumentType type) {
        final long[] sizes;
        synchronized (m_sizes) {
            // The sizes are copied and sorted inside the lock; with a null type this pools up to
            // 1000 values from each type.
            sizes = m_sizes.entrySet().stream().filter(e -> (null == type) || (type == e.getKey()))
                .flatMap(e -> e.getValue().stream()).mapToLong(Long::longValue).sorted().toArray();
        }
        final int n = sizes.length;
        // With sizes 10, 20, 30 and 40, n is 4 and the result is (20 + 30) / 2 = 25; an odd count
        // takes the middle value, and an even count's half-sum is truncated by integer division.
        return (0 == n) ? 0 : ((n % 2 == 1) ? sizes[n / 2] : (sizes[n / 2 - 1] + sizes[n / 2]) / 2);
    }

    public long getRestoreDocCreated() {
        return restoreDocs(RestoreDocEventType.NEW_DOC);
    }

    public long getRestoreDocRemoved() {
        return restoreDocs(RestoreDocEventType.REMOVED_DOC);
    }

    public long getRestoreDocCurrent() {
        // Each counter is read separately, so an event that arrives between the two reads can skew
        // the result by one.
        return getRestoreDocCreated() - getRestoreDocRemoved();
    }

    public long getRestoreDocRestoredSuccess() {
        return restoreDocs(RestoreDocEventType.RESTORED_SUCCESS);
    }

    public long getRestoreDocRestoredFailure() {
        return restoreDocs(RestoreDocEventType.RESTORED_ERROR);
    }

    public long getBackgroundSaveLastCycleDocCount() {
        return m_bgSaveLastCycleDocCount;
    }

    public long getBackgroundSaveLastCycleTime() {
        return m_bgSaveLastCycleTime;
    }

    /**
     * Average of the times per document reported since the last reset, 0 without any.
     */
    public synchronized long getBackgroundSaveAverageTimePerDoc() {
        // Integer division truncates: reported times 10 and 11 give 21 / 2 = 10.
        return (0 == m_bgSaveTimePerDocCount) ? 0 : m_bgSaveTimePerDocSum / m_bgSaveTimePerDocCount;
    }

    public long getBackgroundSaveMaxTimeForSave() {
        return m_bgSaveMaxTimeForSave;
    }

    public void setBackgroundSaveMaxTimeForSave(int maxTimeForSave) {
        // The int argument is widened to the long field, and the other setters below do the same.
        m_bgSaveMaxTimeForSave = maxTimeForSave;
    }

    public long getBackgroundSaveMinTimeFasterSave() {
        return m_bgSaveMinTimeFasterSave;
    }

    public void setBackgroundSaveMinTimeFasterSave(int minTimeFasterSave) {
        m_bgSaveMinTimeFasterSave = minTimeFasterSave;
    }

    public long getBackgroundSaveMinNumOfMsgForFasterSaveText() {
        return m_bgSaveMinNumOfMsgText;
    }

    public void setBackgroundSaveMinNumOfMsgForFasterSaveText(int minNumOfMsg) {
        m_bgSaveMinNumOfMsgText = minNumOfMsg;
    }

    public long getBackgroundSaveMinNumOfMsgForFasterSaveSpreadsheet() {
        return m_bgSaveMinNumOfMsgSpreadsheet;
    }

    public void setBackgroundSaveMinNumOfMsgForFasterSaveSpreadsheet(int minNumOfMsg) {
        m_bgSaveMinNumOfMsgSpreadsheet = minNumOfMsg;
    }

    public long getBackgroundSaveMinNumOfMsgForFasterSavePresentation() {
        return m_bgSaveMinNumOfMsgPresentation;
    }

    public void setBackgroundSaveMinNumOfMsgForFasterSavePresentation(int minNumOfMsg) {
        m_bgSaveMinNumOfMsgPresentation = minNumOfMsg;
    }

    // No part of the program reports the values below: no event carries them, so they stay 0 (the
    // advisory lock mode null).

    public String getAdvisoryLockInfoMode() {
        return null;
    }

    public long getTransformationCount(DocumentType type) {
        return 0;
    }

    public long getUnresolvableTransformations(DocumentType type) {
        return 0;
    }

    public long getUnresolvableTransformationReloads(DocumentType type) {
        return 0;
    }

    public long getDocumentsStarted_RemotePresenterTotal() {
        return 0;
    }

    public long getDocumentsOpenedPresenterTotal() {
        return 0;
    }

    public long getDocumentsClosedPresenterTotal() {
        return 0;
    }

    public long getDocumentsClosedPresenterTimeout() {
        return 0;
    }

    public long getDocumentsOperationsPresenterIncoming() {
        return 0;
    }

    public long getDocumentsOperationsPresenterDistributed() {
        return 0;
    }

    public long getRestoreDocOpsMsgStored() {
        return 0;
    }

    public long getRestoreDocOpsMsgStoredTime() {
        return 0;
    }

    public long getRestoreDocManagedFilesRemovedLastCycle() {
        return 0;
    }

    public long getRestoreDocManagedFilesInRemoveQueue() {
        return 0;
    }

    public long getRestoreDocManagedFilesRuntimeLastCycle() {
        return 0;
    }

    public long getRestoreDocManagedFilesCurrent() {
        return 0;
    }
}
