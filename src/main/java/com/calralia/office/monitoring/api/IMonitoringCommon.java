/*
 * Declares only no-argument getters and no setters, so the interface exposes values for reading
 * alone; every one returns a long except the advisory lock mode, which is a String.
 */
package com.calralia.office.monitoring.api;

public interface IMonitoringCommon {

    /**
     * The only String-typed getter here, so the mode is reported as text rather than a numeric
     * code.
     */
    public String getAdvisoryLockInfo_Mode();

    /**
     * Each figure comes as a total plus one getter per document kind: text, spreadsheet and
     * presentation.
     */
    public long getDocumentsCreated_Total();
    public long getDocumentsCreated_Text();
    public long getDocumentsCreated_Spreadsheet();
    public long getDocumentsCreated_Presentation();

    /**
     * Same four-way split as the creation counters above, applied to median size.
     */
    public long getDocumentsSizeMedian_Total();
    public long getDocumentsSizeMedian_Text();
    public long getDocumentsSizeMedian_Spreadsheet();
    public long getDocumentsSizeMedian_Presentation();


    public long getRestoreDocsCreated_Total();
    public long getRestoreDocsRemoved_Total();
    public long getRestoreDocs_Current();
    public long getRestoreDocsRestored_Success();
    public long getRestoreDocsRestored_Failure();
    public long getRestoreDocsManagedFiles_Current();
    public long getRestoreDocsManagedFiles_RemovedLastCycle();
    public long getRestoreDocsManagedFiles_InRemoveQueue();
    public long getRestoreDocsManagedFiles_RuntimeLastCycle();
    public long getRestoreDocsOpsMsgs_StoredLastCycle();
    public long getRestoreDocsOpsMsgs_StoreTimeNeededLastCycle();

    /**
     * Background-save getters mix per-cycle figures with three per-document-kind message minimums.
     */
    public long getBackgroundSave_SavedLastCycle();
    public long getBackgroundSave_TimeNeededLastCycle();
    public long getBackgroundSave_AverageTimePerDoc();
    public long getBackgroundSave_Setting_MaxTimeForSave();
    public long getBackgroundSave_Setting_MinTimeForFasterSave();
    public long getBackgroundSave_Setting_MinNumOfMessagesForSave_Text();
    public long getBackgroundSave_Setting_MinNumOfMessagesForSave_Spreadsheet();
    public long getBackgroundSave_Setting_MinNumOfMessagesForSave_Presentation();
}
