/*
 * Bundles the MIME type, module name, file extension, office document type and format that
 * describe a default Office Open XML document. The constructor is private, so instances come only
 * from the static factory. The values are read through getters and never changed after
 * construction.
 */
package com.calralia.office.tools.doc;

public class OfficeDocumentTypeProperties {

    private String mimeType;
    private String module;
    private String extension;
    private DocumentFormatHelper.OfficeDocumentType docType;
    private DocumentFormat docFormat;

    private OfficeDocumentTypeProperties(String mimeType, String module, String extension, DocumentFormatHelper.OfficeDocumentType docType, DocumentFormat docFormat) {
        this.mimeType = mimeType;
        this.module = module;
        this.extension = extension;
        this.docType = docType;
        this.docFormat = docFormat;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getModule() {
        return this.module;
    }

    public String getExtension() {
        return this.extension;
    }

    public DocumentFormatHelper.OfficeDocumentType getOfficeDocumentType() {
        return this.docType;
    }

    public DocumentFormat getDocumentFormat() {
        return this.docFormat;
    }

    /**
     * Matches the name case-sensitively. "spreadsheet" gives the xlsx set and "presentation" the
     * pptx set. Any other name, including "Spreadsheet", falls through to the text/docx set. A
     * null name throws NullPointerException at the first equals call.
     */
    public static OfficeDocumentTypeProperties determineDefaultOfficeProperties(final String docTypeName) {

        String mimeType;
        String module;
        String extension;
        DocumentFormatHelper.OfficeDocumentType docType;
        DocumentFormat docFormat;

        if (docTypeName.equals("spreadsheet")) {

            module = "spreadsheet";
            docType = DocumentFormatHelper.OfficeDocumentType.MS_DOCUMENT_SPREADSHEET;
            docFormat = DocumentFormat.XLSX;
            extension = "xlsx";
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

        } else if (docTypeName.equals("presentation")) {

            module = "presentation";
            docType = DocumentFormatHelper.OfficeDocumentType.MS_DOCUMENT_PRESENTATION;
            docFormat = DocumentFormat.PPTX;
            extension = "pptx";
            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

        } else {

            module = "text";
            docType = DocumentFormatHelper.OfficeDocumentType.MS_DOCUMENT_WORD;
            extension = "docx";
            docFormat = DocumentFormat.DOCX;
            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

        }

        // Each call returns a new instance, so two results for the same name are equal in content
        // but are never the same object.
        return new OfficeDocumentTypeProperties(mimeType, module, extension, docType, docFormat);

    }

}
