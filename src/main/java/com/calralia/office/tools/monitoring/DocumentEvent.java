/*
 * Base record for document monitoring events, holding the document type plus either an explicit
 * EventType or an ErrorType that forces EventType.ERROR. Subclasses pass their own EventType and
 * add fields for their operation. The private fields are set only in a constructor and are then
 * read through the getters.
 */
package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.doc.DocumentType;

public class DocumentEvent {

    /**
     * m_errorType keeps its NONE default here, even if the caller passes EventType.ERROR.
     */
    public DocumentEvent(DocumentType documentType, EventType eventType) {
        m_eventType = eventType;
        m_documentType = documentType;
    }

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

    /**
     * These initializers run before either constructor body, so a default lasts only where the
     * chosen constructor does not assign that field.
     */
    private EventType m_eventType = EventType.NONE;
    private DocumentType m_documentType = DocumentType.TEXT;
    private ErrorType m_errorType = ErrorType.NONE;
}
