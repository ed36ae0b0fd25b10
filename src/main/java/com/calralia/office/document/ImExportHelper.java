package com.calralia.office.document;

import com.calralia.office.filter.api.IExporter;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.tools.doc.DocumentFormat;
import com.calralia.office.tools.doc.DocumentFormatHelper.OfficeDocumentType;
import com.calralia.server.ServiceLookup;

/**
 * Finds the import and export filter of a document format.
 */
public class ImExportHelper {

    private ImExportHelper() {
    }

    /**
     * @return the importer, or null when no filter serves the format
     */
    public static IImporter getImporterService(ServiceLookup servicesDEPRECATED, DocumentFormat format) {
        final OfficeDocumentType type = getOfficeDocumentType(format);
        return (OfficeDocumentType.NONE == type) ? null : OXDocumentHelper.getImporter(null, type);
    }

    /**
     * The importer of the format of the document the file helper read last.
     *
     * @return the importer, or null when no filter serves the format
     */
    public static IImporter getImporter(ServiceLookup servicesDEPRECATED, DocFileHelper fileHelper) {
        return getImporterService(null, (null == fileHelper) ? null : fileHelper.getDocumentFormat());
    }

    /**
     * The exporter of the format of the document the file helper read last.
     *
     * @return the exporter, or null when no filter serves the format
     */
    public static IExporter getExporter(ServiceLookup servicesDEPRECATED, DocFileHelper fileHelper) {
        return getExporterService(null, (null == fileHelper) ? null : fileHelper.getDocumentFormat());
    }

    /**
     * @return the exporter, or null when no filter serves the format
     */
    public static IExporter getExporterService(ServiceLookup servicesDEPRECATED, DocumentFormat format) {
        final OfficeDocumentType type = getOfficeDocumentType(format);
        return (OfficeDocumentType.NONE == type) ? null : OXDocumentHelper.getExporter(null, type);
    }

    private static OfficeDocumentType getOfficeDocumentType(DocumentFormat format) {
        if (null == format) {
            return OfficeDocumentType.NONE;
        }
        switch (format) {
            case DOCX:
                return OfficeDocumentType.MS_DOCUMENT_WORD;
            case XLSX:
                return OfficeDocumentType.MS_DOCUMENT_SPREADSHEET;
            case PPTX:
                return OfficeDocumentType.MS_DOCUMENT_PRESENTATION;
            default:
                return OfficeDocumentType.NONE;
        }
    }
}
