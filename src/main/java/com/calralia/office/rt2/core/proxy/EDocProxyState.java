package com.calralia.office.rt2.core.proxy;

/**
 * The modeled doc proxy states.
 *
 */
public enum EDocProxyState {
    /**
     * Each E_IN_ value marks a step still running, and the value after it is the completed state.
     */
    E_INIT,
    E_IN_JOIN, // joining, currently in progress
    E_JOINED,
    E_IN_OPEN, //open, currently in progress
    E_OPEN,
    E_IN_CLOSE, // close, currently in progress
    E_CLOSED,
    E_IN_LEAVE, //leaving, currently in progress
    E_LEFT,
    E_SHUTDOWN
}
