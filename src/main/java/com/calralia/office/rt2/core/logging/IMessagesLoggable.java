/*
 * Contract for objects whose messages can be logged: they return formatted log lines plus the
 * document and client identifiers they belong to.
 */
package com.calralia.office.rt2.core.logging;

import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;

import java.util.List;

/**
 * {@link IMessagesLoggable}
 *
 */
public interface IMessagesLoggable {

    public List<String> formatMsgsLogInfo();
    public RT2DocUidType getDocUID();
    public RT2CliendUidType getClientUID();
}
