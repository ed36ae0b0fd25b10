package com.calralia.office.rt2.core.exception;

import com.calralia.office.rt2.core.RT2LogInfo;
import com.calralia.office.tools.common.error.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * An rt2 exception that carries the error code to answer and the log entries that led to it.
 */
public class RT2TypedException extends RT2Exception {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final ArrayList<RT2LogInfo> logInfos;

    public RT2TypedException(ErrorCode errorCode, List<RT2LogInfo> logInfos) {
        super(errorCode.getDescription());
        this.errorCode = errorCode;
        this.logInfos = (logInfos == null) ? new ArrayList<>() : new ArrayList<>(logInfos);
    }

    public ErrorCode getError() {
        return errorCode;
    }

    public List<RT2LogInfo> getLogInfos() {
        return logInfos;
    }
}
