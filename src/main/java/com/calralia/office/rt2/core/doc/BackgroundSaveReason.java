package com.calralia.office.rt2.core.doc;

/**
 * Why a document is saved: by the background save (too many pending operations, modified for too
 * long, or its pending operations are to be dropped), by a client, when the last client closes it, or at
 * shutdown.
 */
public enum BackgroundSaveReason {
    NO_REASON,
    TOO_MANY_OPS,
    MODIFICATION_TIMEOUT,
    DELETE_PENDING_OPERATIONS,
    CLIENT_REQUEST,
    CLOSE,
    SHUTDOWN
}
