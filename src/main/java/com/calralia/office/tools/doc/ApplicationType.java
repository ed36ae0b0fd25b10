/*
 * Names the three editor applications plus a none value, and converts between them and lowercase
 * strings, document types and document formats. Each conversion falls back to APP_NONE for input
 * it does not recognize, while toString gives no string for APP_NONE.
 */
package com.calralia.office.tools.doc;

public enum ApplicationType {
    APP_NONE,
    APP_TEXT,
    APP_SPREADSHEET,
    APP_PRESENTATION;

    public final static String APP_TEXT_STRING          = "text";
    public final static String APP_SPREADSHEET_STRING   = "spreadsheet";
    public final static String APP_PRESENTATION_STRING  = "presentation";

    // - Implementation ---------------------------------------------------

    public int intValue() {
        // This is the position in the declaration, so APP_NONE is 0, APP_TEXT 1, APP_SPREADSHEET 2
        // and APP_PRESENTATION 3. Reordering the constants changes these values.
        return ordinal();
    }

    @Override
    public String toString() {
        return enumToString(this);
    }

    // - Static Functionality ---------------------------------------------

    public static String enumToString(ApplicationType type) {
        // The result stays null for APP_NONE and for a null argument, so APP_NONE.toString()
        // returns null.
        String typeString = null;
        if (type == APP_TEXT) {
            typeString = APP_TEXT_STRING;
        } else if (type == APP_SPREADSHEET) {
            typeString = APP_SPREADSHEET_STRING;
        } else if (type == APP_PRESENTATION) {
            typeString = APP_PRESENTATION_STRING;
        }
        return typeString;
    }

    public static ApplicationType stringToEnum(String typeString) {
        ApplicationType type = APP_NONE;
        // Null or empty input keeps APP_NONE without any comparison. Otherwise case is ignored, so
        // "Text" and "TEXT" both give APP_TEXT, and an unknown string gives APP_NONE.
        if ((null != typeString) && (typeString.length() > 0)) {
            if (APP_TEXT_STRING.equalsIgnoreCase(typeString)) {
                type = APP_TEXT;
            } else if (APP_SPREADSHEET_STRING.equalsIgnoreCase(typeString)) {
                type = APP_SPREADSHEET;
            } else if (APP_PRESENTATION_STRING.equalsIgnoreCase(typeString)) {
                type = APP_PRESENTATION;
            }
        }
        return type;
    }

    public static ApplicationType documentTypeToApplicationType(DocumentType docType) {
        ApplicationType type = APP_NONE;

        if (docType == DocumentType.TEXT) {
            type = APP_TEXT;
        } else if (docType == DocumentType.SPREADSHEET) {
            type = APP_SPREADSHEET;
        } else if (docType == DocumentType.PRESENTATION) {
            type = APP_PRESENTATION;
        }

        return type;
    }

    public static ApplicationType documentFormatToApplicationType(DocumentFormat docFormat) {
        ApplicationType type = APP_NONE;

        // Both formats of each kind map to one application: DOCX and ODT to text, XLSX and ODS to
        // spreadsheet, PPTX and ODP to presentation. Any other format, or null, gives APP_NONE.
        if (docFormat == DocumentFormat.DOCX) {
            type = APP_TEXT;
        } else if (docFormat == DocumentFormat.ODP) {
            type = APP_PRESENTATION;
        } else if (docFormat == DocumentFormat.ODS) {
            type = APP_SPREADSHEET;
        } else if (docFormat == DocumentFormat.ODT) {
            type = APP_TEXT;
        } else if (docFormat == DocumentFormat.PPTX) {
            type = APP_PRESENTATION;
        } else if (docFormat == DocumentFormat.XLSX) {
            type = APP_SPREADSHEET;
        }

        return type;
    }
}
