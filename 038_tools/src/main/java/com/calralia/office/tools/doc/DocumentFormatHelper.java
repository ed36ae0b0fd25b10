package com.calralia.office.tools.doc;

/**
 * Helper around the document formats the office modules know.
 */
public class DocumentFormatHelper {

    /**
     * The kinds of office documents.
     */
    public enum OfficeDocumentType {
        NONE,
        MS_DOCUMENT_WORD,
        MS_DOCUMENT_SPREADSHEET,
        MS_DOCUMENT_PRESENTATION
    }

    private DocumentFormatHelper() {
    }
}
