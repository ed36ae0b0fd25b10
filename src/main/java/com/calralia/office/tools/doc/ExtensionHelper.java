/*
 * Maps a file extension to its DocumentFormat by a case-insensitive scan of a fixed table, in
 * which macro-enabled and template extensions share the format of their document kind.
 */
package com.calralia.office.tools.doc;

/**
 * Tells the document format from a file extension; documents and their templates share a format.
 */
public class ExtensionHelper {

    private static final String[][] FORMATS = {
        { "docx", "DOCX" }, { "docm", "DOCX" }, { "dotx", "DOCX" }, { "dotm", "DOCX" },
        { "xlsx", "XLSX" }, { "xlsm", "XLSX" }, { "xltx", "XLSX" }, { "xltm", "XLSX" },
        { "pptx", "PPTX" }, { "pptm", "PPTX" }, { "potx", "PPTX" }, { "potm", "PPTX" },
        { "odt", "ODT" }, { "ott", "ODT" }, { "ods", "ODS" }, { "ots", "ODS" }, { "odp", "ODP" }, { "otp", "ODP" } };

    private ExtensionHelper() {
    }

    public static DocumentFormat getDocumentFormatFromExtension(String extension) {
        for (String[] format : FORMATS) {
            if (format[0].equalsIgnoreCase(extension)) {
                // The second column holds enum constant names, so valueOf finds a constant; an
                // unknown or null extension falls through to NONE. For example, "XLTM" gives XLSX.
                return DocumentFormat.valueOf(format[1]);
            }
        }
        return DocumentFormat.NONE;
    }
}
