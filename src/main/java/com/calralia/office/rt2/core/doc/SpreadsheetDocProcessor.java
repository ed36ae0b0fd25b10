package com.calralia.office.rt2.core.doc;

import com.calralia.office.tools.doc.ApplicationType;

/**
 * The {@link SpreadsheetDocProcessor} class handles operations and actions on a
 * client or server side spreadsheet document.
 */
public class SpreadsheetDocProcessor extends EditableDocProcessor {

    /**
     * Same type name the background save manager passes to isOTEnabled for spreadsheets.
     */
    private static final String DOCTYPE_IDENTIFIER = "spreadsheet";

    public SpreadsheetDocProcessor() throws Exception {
        super(ApplicationType.APP_SPREADSHEET);
    }

    @Override
    public String getDocTypeIdentifier() {
        return DOCTYPE_IDENTIFIER;
    }
}
