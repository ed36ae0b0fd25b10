/*
 * Timeout states for switching edit rights; isTimeout is true for every value except
 * TM_NO_TIMEOUT.
 */
package com.calralia.office.realtime.impl;

public enum Timeout {
    TM_NO_TIMEOUT,
    TM_SWITCH_EDITRIGHTS,
    TM_NO_ALIVE_DURING_SWITCH_EDITRIGHTS;

    static public boolean isTimeout(Timeout timeout) {
            return timeout != Timeout.TM_NO_TIMEOUT;
    }
}
