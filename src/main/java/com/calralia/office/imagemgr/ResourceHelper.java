package com.calralia.office.imagemgr;

import com.calralia.office.tools.doc.DocumentFormat;

/**
 * Names resources inside the documents of each format.
 */
public class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * The path of the resource in a document of the format: the format's media folder, "uid", the uid in hex and the
     * extension; null for an unknown format.
     */
    public static String getResourceName(DocumentFormat format, long uid, String extension) {
        final String folder;
        switch (format) {
            case DOCX:
                folder = "word/media/";
                break;
            case XLSX:
                folder = "xl/media/";
                break;
            case PPTX:
                folder = "ppt/media/";
                break;
            case ODT:
            case ODS:
            case ODP:
                folder = "Pictures/";
                break;
            default:
                return null;
        }
        return folder + "uid" + Long.toHexString(uid) + ((null == extension || extension.isEmpty()) ? "" : "." + extension);
    }
}
