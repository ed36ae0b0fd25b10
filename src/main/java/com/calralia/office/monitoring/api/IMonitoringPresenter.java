/*
 * Declares six long-returning getters for presenter documents: start, open and close counts,
 * timeout closes, and incoming versus distributed operations.
 */
package com.calralia.office.monitoring.api;

public interface IMonitoringPresenter {
    public long getDocumentsStarted_RemotePresenter_Total();

    public long getDocumentsOpened_Presenter_Total();
    public long getDocumentsClosed_Presenter_Total();
    public long getDocumentsClosed_Presenter_Timeout();

    public long getDocumentsOperations_Presenter_Incoming();
    public long getDocumentsOperations_Presenter_Distributed();
}
