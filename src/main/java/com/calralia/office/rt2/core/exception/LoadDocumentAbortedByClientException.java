/*
 * Typed checked exception signalling that the client aborted loading a document; it fixes the
 * error code and hands the caller's log infos to the RT2TypedException base.
 */
package com.calralia.office.rt2.core.exception;

import com.calralia.office.rt2.core.RT2LogInfo;
import com.calralia.office.tools.common.error.ErrorCode;

import java.util.List;

/**
 * {@link LoadDocumentAbortedByClientException}
 *
 */
public class LoadDocumentAbortedByClientException extends RT2TypedException {
    private static final long serialVersionUID = -8247776294919430068L;

    public LoadDocumentAbortedByClientException(List<RT2LogInfo> logInfos) {
        super(ErrorCode.LOADDOCUMENT_ABORTED_BY_CLIENT_ERROR, logInfos);
    }
}
