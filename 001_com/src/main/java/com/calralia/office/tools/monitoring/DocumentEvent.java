/*
 * Base event that pairs a document type with an event type; subclasses add per-kind detail, and
 * the error constructor forces ERROR.
 */
package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.DocumentType;

public class DocumentEvent {
    public DocumentEvent(DocumentType documentType, EventType eventType) {
    	m_eventType = eventType;
    	m_documentType = documentType;
    }

    /**
     * Error events get their kind from this constructor; the other constructor leaves the error
     * type NONE.
     */
    public DocumentEvent(DocumentType documentType, ErrorType errorType) {
    	m_eventType = EventType.ERROR;
    	m_documentType = documentType;
    	m_errorType = errorType;
    }

    public DocumentType getDocumentType() {
    	return m_documentType;
    }

    public EventType getEventType() {
    	return m_eventType;
    }

    public ErrorType getErrorType() {
    	return m_errorType;
    }

    private EventType m_eventType = EventType.NONE;

    private DocumentType m_documentType = DocumentType.TEXT;

    private ErrorType m_errorType = ErrorType.NONE;
}
