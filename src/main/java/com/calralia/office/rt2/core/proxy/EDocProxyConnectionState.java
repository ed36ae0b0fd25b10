/*
 * The two connection states a document proxy can be in: online or offline.
 */
package com.calralia.office.rt2.core.proxy;

public enum EDocProxyConnectionState {
    E_ONLINE,
    E_OFFLINE
}
