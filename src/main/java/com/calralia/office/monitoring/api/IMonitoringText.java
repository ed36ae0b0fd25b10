/*
 * Declares twelve long getters for text document counts: opened (Total, OOXML, Binary, ODF),
 * closed (Total, Timeout), saved (Total, Close, 100ops, 15mins), and operations Incoming and
 * Distributed.
 */
package com.calralia.office.monitoring.api;

/**
 * IMonitoring extends this interface; every getter here returns a long.
 */
public interface IMonitoringText {
    public long getDocumentsOpened_Text_Total();
    public long getDocumentsOpened_Text_OOXML();
    public long getDocumentsOpened_Text_Binary();
    public long getDocumentsOpened_Text_ODF();
    public long getDocumentsClosed_Text_Total();
    public long getDocumentsClosed_Text_Timeout();
    public long getDocumentsSaved_Text_Total();
    public long getDocumentsSaved_Text_Close();
    public long getDocumentsSaved_Text_100ops();
    public long getDocumentsSaved_Text_15mins();
    public long getDocumentsOperations_Text_Incoming();
    public long getDocumentsOperations_Text_Distributed();
}
