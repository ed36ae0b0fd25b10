/*
 * Declares twelve long getters for presentation counts: documents opened (Total, OOXML, Binary,
 * ODF), closed (Total, Timeout), saved (Total, Close, 100ops, 15mins), and operations Incoming and
 * Distributed.
 */
package com.calralia.office.monitoring.api;

/**
 * IMonitoring extends this interface; every getter here returns a long.
 */
public interface IMonitoringPresentation {
    public long getDocumentsOpened_Presentation_Total();
    public long getDocumentsOpened_Presentation_OOXML();
    public long getDocumentsOpened_Presentation_Binary();
    public long getDocumentsOpened_Presentation_ODF();
    public long getDocumentsClosed_Presentation_Total();
    public long getDocumentsClosed_Presentation_Timeout();
    public long getDocumentsSaved_Presentation_Total();
    public long getDocumentsSaved_Presentation_Close();
    public long getDocumentsSaved_Presentation_100ops();
    public long getDocumentsSaved_Presentation_15mins();
    /**
     * Read-only access; no member here changes a count.
     */
    public long getDocumentsOperations_Presentation_Incoming();
    public long getDocumentsOperations_Presentation_Distributed();
}
