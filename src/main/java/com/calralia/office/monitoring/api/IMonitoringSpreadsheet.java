/*
 * Declares twelve long getters for spreadsheet counts, laid out like the text and presentation
 * interfaces: opened by Total, OOXML, Binary and ODF, closed and saved by the named causes, and
 * operations Incoming and Distributed.
 */
package com.calralia.office.monitoring.api;

/**
 * IMonitoring extends this interface; every getter here returns a long.
 */
public interface IMonitoringSpreadsheet {
    public long getDocumentsOpened_Spreadsheet_Total();
    public long getDocumentsOpened_Spreadsheet_OOXML();
    public long getDocumentsOpened_Spreadsheet_Binary();
    public long getDocumentsOpened_Spreadsheet_ODF();
    public long getDocumentsClosed_Spreadsheet_Total();
    public long getDocumentsClosed_Spreadsheet_Timeout();
    public long getDocumentsSaved_Spreadsheet_Total();
    public long getDocumentsSaved_Spreadsheet_Close();
    public long getDocumentsSaved_Spreadsheet_100ops();
    public long getDocumentsSaved_Spreadsheet_15mins();
    /**
     * Only getters are declared, so these counts cannot be changed through this interface.
     */
    public long getDocumentsOperations_Spreadsheet_Incoming();
    public long getDocumentsOperations_Spreadsheet_Distributed();
}
