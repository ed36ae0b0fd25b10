/*
 * Turns realtime document events into monitoring statistics. Each public method builds one event
 * object, or one per client for distributed operations, and hands it to
 * Statistics.handleDocumentEvent. The document type of each event comes from getDocumentType,
 * which reads the format held by the given file helper. The class keeps no state, so its methods
 * can be called in any order.
 */
package com.calralia.office.realtime.doc;

import com.calralia.office.document.DocFileHelper;
import com.calralia.office.tools.doc.DocumentFormat;
import com.calralia.office.tools.doc.DocumentMetaData;
import com.calralia.office.tools.doc.DocumentType;
import com.calralia.office.tools.monitoring.CloseEvent;
import com.calralia.office.tools.monitoring.CloseType;
import com.calralia.office.tools.monitoring.DocumentEvent;
import com.calralia.office.tools.monitoring.ErrorType;
import com.calralia.office.tools.monitoring.OpenEvent;
import com.calralia.office.tools.monitoring.OpenType;
import com.calralia.office.tools.monitoring.OperationsEvent;
import com.calralia.office.tools.monitoring.OperationsType;
import com.calralia.office.tools.monitoring.SaveEvent;
import com.calralia.office.tools.monitoring.SaveType;
import com.calralia.office.tools.monitoring.Statistics;

/**
 * Counts the events of realtime documents (open, operations, save, close) in the monitoring statistics; the document
 * type is that of the format the file helper read.
 */
public class DocumentEventHelper {

    private DocumentEventHelper() {
    }

    public static void addOpenEvent(DocFileHelper fileHelper, DocumentMetaData metaData) {
        // Every open is counted as OpenType.MSX here; a null metaData gives a file size of 0
        // instead of failing.
        Statistics.handleDocumentEvent(new OpenEvent(getDocumentType(fileHelper), OpenType.MSX, (null == metaData) ? 0 : metaData.getFileSize()));
    }

    public static void addOpenErrorEvent(DocFileHelper fileHelper) {
        Statistics.handleDocumentEvent(new DocumentEvent(getDocumentType(fileHelper), ErrorType.LOAD));
    }

    public static void addIncomingEvent(DocFileHelper fileHelper) {
        Statistics.handleDocumentEvent(new OperationsEvent(getDocumentType(fileHelper), OperationsType.INCOMING));
    }

    /**
     * One event for each client the operations went out to.
     */
    public static void addDistributedEvent(DocFileHelper fileHelper, int clients) {
        // With clients 3 this posts three separate DISTRIBUTED events; 0 or a negative count posts
        // none.
        for (int i = 0; i < clients; i++) {
            Statistics.handleDocumentEvent(new OperationsEvent(getDocumentType(fileHelper), OperationsType.DISTRIBUTED));
        }
    }

    public static void addCloseEvent(DocFileHelper fileHelper) {
        Statistics.handleDocumentEvent(new CloseEvent(getDocumentType(fileHelper), CloseType.CLOSE));
    }

    public static void addTimeoutEvent(DocFileHelper fileHelper) {
        Statistics.handleDocumentEvent(new CloseEvent(getDocumentType(fileHelper), CloseType.TIMEOUT));
    }

    /**
     * The given saveType is passed on unchanged, so the caller decides which kind of save is
     * counted.
     */
    public static void addSaveEvent(DocFileHelper fileHelper, SaveType saveType) {
        Statistics.handleDocumentEvent(new SaveEvent(getDocumentType(fileHelper), saveType));
    }

    private static DocumentType getDocumentType(DocFileHelper fileHelper) {
        // A null helper becomes DocumentFormat.NONE, which falls to the default case below.
        final DocumentFormat format = (null == fileHelper) ? DocumentFormat.NONE : fileHelper.getDocumentFormat();
        switch (format) {
            case DOCX:
                return DocumentType.TEXT;
            case XLSX:
                return DocumentType.SPREADSHEET;
            case PPTX:
                return DocumentType.PRESENTATION;
            // Only DOCX, XLSX and PPTX get a type; any other format, ODT, ODS and ODP included, is
            // counted as DocumentType.NONE.
            default:
                return DocumentType.NONE;
        }
    }
}
