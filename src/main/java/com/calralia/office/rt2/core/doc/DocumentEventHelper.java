/*
 * Turns document processor events into monitoring statistics. Each method maps the application
 * type to a statistics document type and hands one open, save or close event to Statistics. Opens
 * are always recorded with open type MSX and the size the caller passes, and closes with close
 * type CLOSE.
 */
package com.calralia.office.rt2.core.doc;

import com.calralia.office.tools.doc.ApplicationType;
import com.calralia.office.tools.doc.DocumentType;
import com.calralia.office.tools.monitoring.CloseEvent;
import com.calralia.office.tools.monitoring.CloseType;
import com.calralia.office.tools.monitoring.OpenEvent;
import com.calralia.office.tools.monitoring.OpenType;
import com.calralia.office.tools.monitoring.SaveEvent;
import com.calralia.office.tools.monitoring.SaveType;
import com.calralia.office.tools.monitoring.Statistics;

import org.springframework.stereotype.Service;

/**
 * Counts the open, save and close events of the document processors in the monitoring statistics.
 */
@Service
public class DocumentEventHelper {

    public void addOpenEvent(ApplicationType appType, long documentSize) {
        Statistics.handleDocumentEvent(new OpenEvent(toDocumentType(appType), OpenType.MSX, documentSize));
    }

    public void addSaveEvent(ApplicationType appType, BackgroundSaveReason reason) {
        final SaveType saveType;
        // Only three cases get a save type of their own: too many operations, the modification
        // timeout, and close or shutdown. Client requests, dropping pending operations and
        // NO_REASON all count as NONE.
        switch (reason) {
            case TOO_MANY_OPS:
                saveType = SaveType.OPS_100;
                break;
            case MODIFICATION_TIMEOUT:
                saveType = SaveType.OPS_15MINS;
                break;
            case CLOSE:
            // Shutdown saves are counted the same as saves on close.
            case SHUTDOWN:
                saveType = SaveType.CLOSE;
                break;
            default:
                saveType = SaveType.NONE;
                break;
        }
        Statistics.handleDocumentEvent(new SaveEvent(toDocumentType(appType), saveType));
    }

    public void addCloseEvent(ApplicationType appType) {
        Statistics.handleDocumentEvent(new CloseEvent(toDocumentType(appType), CloseType.CLOSE));
    }

    private static DocumentType toDocumentType(ApplicationType appType) {
        switch (appType) {
            case APP_TEXT:
                return DocumentType.TEXT;
            case APP_SPREADSHEET:
                return DocumentType.SPREADSHEET;
            case APP_PRESENTATION:
                return DocumentType.PRESENTATION;
            // Any other application type is counted as NONE.
            default:
                return DocumentType.NONE;
        }
    }
}
