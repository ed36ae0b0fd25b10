package com.calralia.office.tools.doc;

/**
 * The file formats of the office documents.
 */
public enum DocumentFormat {
    NONE,
    DOCX,
    XLSX,
    PPTX,
    ODT,
    ODS,
    ODP
}
