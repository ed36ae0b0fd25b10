/*
 * Declares twelve long getters for counts of operations transformed on the server. They form three
 * groups: server transformed, unresolvable transformations and unresolvable transformation
 * reloads. Each group has a Total getter and one getter each for Text, Spreadsheet and
 * Presentation.
 */
package com.calralia.office.monitoring.api;

/**
 * Counters of operations transformed on the server; IMonitoring extends this interface.
 */
public interface IMonitoringOT {
    /**
     * No getter has a default body, so adding one here obliges each concrete implementer to
     * provide it.
     */
    public long getDocumentsOperations_Total_ServerTransformed();
    public long getDocumentsOperations_Text_ServerTransformed();
    public long getDocumentsOperations_Spreadsheet_ServerTransformed();
    public long getDocumentsOperations_Presentation_ServerTransformed();
    public long getDocumentsOperations_Total_UnresolvableTransformations();
    public long getDocumentsOperations_Text_UnresolvableTransformations();
    public long getDocumentsOperations_Spreadsheet_UnresolvableTransformations();
    public long getDocumentsOperations_Presentation_UnresolvableTransformations();
    /**
     * Only getters exist here; nothing in this interface increments or resets the counts.
     */
    public long getDocumentsOperations_Total_UnresolvableTransformationReloads();
    public long getDocumentsOperations_Text_UnresolvableTransformationReloads();
    public long getDocumentsOperations_Spreadsheet_UnresolvableTransformationReloads();
    public long getDocumentsOperations_Presentation_UnresolvableTransformationReloads();
}
