/*
 * Lists the editor document kinds and maps an ApplicationType onto one of them.
 */
package com.calralia.office.tools.doc;

public enum DocumentType {
    NONE,
    TEXT,
    SPREADSHEET,
    PRESENTATION;
    
    /**
     * The three app types map to their matching kinds and any other value maps to NONE; a null
     * type throws NullPointerException at the switch.
     */
    public static DocumentType fromApplicationType(ApplicationType type) {
        
        DocumentType result = NONE;
        
        switch(type) {
            case APP_TEXT:
                result = TEXT;
                break;
            case APP_SPREADSHEET:
                result = SPREADSHEET;
                break;
            case APP_PRESENTATION:
                result = PRESENTATION;
                break;
            default:
                break;
        }
        
        return result;
        
    }
}
