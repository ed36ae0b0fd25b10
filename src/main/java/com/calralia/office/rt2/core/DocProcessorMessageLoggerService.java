/*
 * Keeps a bounded per-document history of processor messages in a concurrent map of deques. add
 * appends under the deque's own lock and drops the oldest entry once 100 are held. remove discards
 * a document's whole history, and the format methods render the entries as strings, either all of
 * them or only those of one client.
 */
package com.calralia.office.rt2.core;

import com.calralia.office.rt2.core.doc.RT2DocProcessorLogInfo;
import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Keeps the last messages and steps of each document processor, for diagnostics; the log of a
 * document goes when its processor is disposed.
 */
@Service
public class DocProcessorMessageLoggerService {

    private static final int MAX_ENTRIES = 100;

    private final Map<RT2DocUidType, Deque<RT2DocProcessorLogInfo>> logs = new ConcurrentHashMap<>();

    public void add(RT2DocUidType docUid, RT2DocProcessorLogInfo.Direction direction, String where, RT2Message msg) {
        // computeIfAbsent creates the deque atomically, so concurrent first adds for a document
        // share one deque; the deque itself is not thread-safe, hence the lock on it.
        final Deque<RT2DocProcessorLogInfo> log = logs.computeIfAbsent(docUid, k -> new ArrayDeque<>());
        synchronized (log) {
            // With 100 entries held, the oldest goes before the new one is added, so a deque never
            // holds more than 100.
            if (log.size() >= MAX_ENTRIES)
                log.removeFirst();
            log.addLast(new RT2DocProcessorLogInfo(direction, where, msg));
        }
    }

    public void remove(RT2DocUidType docUid) {
        // Drops the document's deque; a later add for the same document starts a new, empty
        // history.
        logs.remove(docUid);
    }

    public List<String> formatMsgsLogInfo(RT2DocUidType docUid) {
        return format(docUid, null);
    }

    public List<String> formatMsgsLogInfoForClient(RT2DocUidType docUid, RT2CliendUidType clientUid) {
        return format(docUid, clientUid.getValue());
    }

    private List<String> format(RT2DocUidType docUid, String clientUid) {
        // An unknown document yields a fresh empty deque, so the result is an empty list; that
        // default is not stored in the map.
        final Deque<RT2DocProcessorLogInfo> log = logs.getOrDefault(docUid, new ArrayDeque<>());
        synchronized (log) {
            // A null clientUid keeps every entry; otherwise only entries whose client uid equals
            // it are kept, in insertion order.
            return log.stream().filter(i -> (clientUid == null) || clientUid.equals(i.getClientUid())).map(RT2DocProcessorLogInfo::toString).collect(Collectors.toList());
        }
    }
}
