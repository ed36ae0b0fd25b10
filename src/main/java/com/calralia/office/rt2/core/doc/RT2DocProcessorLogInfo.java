package com.calralia.office.rt2.core.doc;

import com.calralia.office.rt2.core.RT2LogInfo;
import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.RT2Protocol;

/**
 * A log entry of a document processor: a message it received or sent, or a step of its life.
 */
public class RT2DocProcessorLogInfo extends RT2LogInfo {

    public static enum Direction {
        NEW_INSTANCE,
        FROM_CLIENT,
        TO_CLIENT,
        DISPOSED
    }

    private final String clientUid;

    public RT2DocProcessorLogInfo(Direction direction, String where, RT2Message msg) {
        super(direction + " " + where + ((msg == null) ? "" : " " + msg.getType() + " " + msg.getHeader()));
        this.clientUid = (msg == null) ? null : msg.getHeaderUnchecked(RT2Protocol.HEADER_CLIENT_UID);
    }

    public String getClientUid() {
        return clientUid;
    }
}
