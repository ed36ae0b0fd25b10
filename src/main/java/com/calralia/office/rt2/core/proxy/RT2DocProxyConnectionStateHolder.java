package com.calralia.office.rt2.core.proxy;

import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.tools.common.log.LogMethodCallHelper;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link RT2DocProxyConnectionStateHolder}
 *
 */
public class RT2DocProxyConnectionStateHolder {
    public static final boolean HACK_AUTO_ONLINE_MODE = true;
    private static final Logger log = LoggerFactory.getLogger(RT2DocProxyConnectionStateHolder.class);

    /**
     * The holder starts offline. A zero in offlineTimestamp or unavailableTimeStamp means the
     * value is not set.
     */
    private AtomicReference<EDocProxyConnectionState> proxyConnState = new AtomicReference<>(EDocProxyConnectionState.E_OFFLINE);
    private AtomicLong offlineTimestamp = new AtomicLong(0);
    private AtomicLong unavailableTimeStamp = new AtomicLong(0);
    private AtomicLong lastNotifiedUnavailableTime = new AtomicLong(0);

    private final RT2CliendUidType clientUid;
    private final RT2DocUidType docUid;

    public RT2DocProxyConnectionStateHolder(RT2CliendUidType clientUid, RT2DocUidType docUid) {
        this.clientUid = clientUid;
        this.docUid = docUid;
    }

    /**
     * Only the online-to-offline transition records a timestamp. Repeated calls return false and
     * keep the first offline time.
     */
    public boolean goOfflineIfOnline() {
        LogMethodCallHelper.logMethodCall(log, this, "goOffline");
        if(isOnline()) {
            proxyConnState.set(EDocProxyConnectionState.E_OFFLINE);
            setOfflineTimeInMS(System.currentTimeMillis());

            return true;
        }

        return false;
    }

    public boolean goOnlineIfOffline() {
        LogMethodCallHelper.logMethodCall(log, this, "goOnline");
        // The offline time is cleared even when the state is already online, so a leftover
        // timestamp is always reset.
        if (offlineTimestamp.get() != 0) {
            setOfflineTimeInMS(0);
        }
        if (isOffline()) {
            proxyConnState.set(EDocProxyConnectionState.E_ONLINE);

            return true;
        }

        return false;
    }

    public boolean isOnline() {
        return !isOffline();
    }

    private boolean isOffline() {
        return proxyConnState.get().equals(EDocProxyConnectionState.E_OFFLINE);
    }

    public long getOfflineTimeInMS() {
        // While online this is always 0. Otherwise it is the elapsed time, for example offline at
        // 1000 and now 4500 gives 3500.
        if(isOnline())
            return 0;

        long nNow = System.currentTimeMillis();
        return nNow - offlineTimestamp.get();
    }

    /**
     * A value of 0 means online and clears the timestamp. The debug log passes a new Exception
     * only to record the caller's stack trace.
     */
    public void setOfflineTimeInMS(long offlineTime) {
        if (log.isDebugEnabled()) {
            if (offlineTime == 0) {
                log.debug("Switching online client-uid {} for document with doc-uid {}", clientUid, docUid, new Exception());
            } else {
                log.debug("Switching offline client-uid {} for document with doc-uid {} with offline timestamp {}", clientUid, docUid, offlineTime, new Exception());
            }
        }
        offlineTimestamp.set(offlineTime);
    }

    /**
     * unavailTime is a duration in ms, not a point in time. For example, at now 10000 with
     * unavailTime 3000 the stamp is 7000, and at now 12000 getUnavailableTimeInMS returns 5000.
     * Passing 0 resets both values.
     */
    public void setNotifiedUnavailbleTime(long unavailTime) {
        // we will convert this time in a timestamp we will use for the ongoing datetime computation of the time values
        long timeStamp = unavailTime == 0 ? 0 : (System.currentTimeMillis() - unavailTime);
        // we set the last notified time this is the time in milliseconds the client was unavailable before the last send update message happened.
        // we will need this to send initially the correct unavailable state to the client.
        lastNotifiedUnavailableTime.set(unavailTime);
        // we set the unavailable time stamp this is needed for every unavailableInfo update message where the computed  value can be changed.
        unavailableTimeStamp.set(timeStamp);
    }

    public long getUnavailableTimeInMS() {
        final long timeStamp = unavailableTimeStamp.get();
        // An unset stamp reports 0 instead of the full current epoch time.
        return timeStamp == 0 ? 0 : System.currentTimeMillis() - timeStamp;
    }

    /**
     * Returns the duration exactly as it was passed in, not aged like getUnavailableTimeInMS.
     */
    public long getLastNotifiedUnavailableTime() {
        return lastNotifiedUnavailableTime.get();
    }

    @Override
    public String toString() {
        // Shows only the connection state, leaving out the UIDs and times.
        return "[proxyConnectionState=" + proxyConnState.get() + "]";
    }

}
