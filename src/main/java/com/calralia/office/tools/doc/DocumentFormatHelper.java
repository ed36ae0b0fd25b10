package com.calralia.office.tools.doc;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper around the document formats the office modules know: which formats must be converted before they can be
 * edited, and the template variant of each editable format.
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

    private static final String DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private static final String XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String PPTX_MIME = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    /**
     * Extensions of the binary formats that are converted, each with the editable format it becomes (filter short
     * name and extension), its mime type and document type.
     */
    private static final String[][] CONVERSIONS = {
        { "doc", "docx", DOCX_MIME, "TEXT" }, { "dot", "docx", DOCX_MIME, "TEXT" }, { "rtf", "docx", DOCX_MIME, "TEXT" },
        { "xls", "xlsx", XLSX_MIME, "SPREADSHEET" }, { "xlt", "xlsx", XLSX_MIME, "SPREADSHEET" },
        { "ppt", "pptx", PPTX_MIME, "PRESENTATION" }, { "pot", "pptx", PPTX_MIME, "PRESENTATION" }, { "pps", "pptx", PPTX_MIME, "PRESENTATION" } };

    private static final String[][] TEMPLATES = {
        { "docx", "dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template" },
        { "xlsx", "xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template" },
        { "pptx", "potx", "application/vnd.openxmlformats-officedocument.presentationml.template" } };

    private DocumentFormatHelper() {
    }

    /**
     * The conversion a document of this extension needs before it can be edited (keys FilterShortName, InputType,
     * MimeType, DocumentType), or null when it needs none.
     */
    public static Map<String, String> getConversionFormatInfo(String mimeType, String extension) {
        for (String[] conversion : CONVERSIONS) {
            if (conversion[0].equalsIgnoreCase(extension)) {
                final Map<String, String> info = new HashMap<>();
                info.put("FilterShortName", conversion[1]);
                info.put("InputType", conversion[1]);
                info.put("MimeType", conversion[2]);
                info.put("DocumentType", conversion[3]);
                return info;
            }
        }
        return null;
    }

    /**
     * True when the extension is that of a template format.
     */
    public static boolean isSupportedTemplateFormat(String mimeType, String extension) {
        for (String[] template : TEMPLATES) {
            if (template[1].equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The template variant of an editable document format (keys MimeType, InputType), or null when it has none.
     */
    public static HashMap<String, String> getTemplateFormatInfoForDocument(String mimeType, String extension) {
        for (String[] template : TEMPLATES) {
            if (template[0].equalsIgnoreCase(extension)) {
                final HashMap<String, String> info = new HashMap<>();
                info.put("MimeType", template[2]);
                info.put("InputType", template[1]);
                return info;
            }
        }
        return null;
    }
}
