package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.doc.DocumentType;

/**
 * Operations that came in from an editor or went out to the other clients of a document.
 */
public class OperationsEvent extends DocumentEvent {

    public OperationsEvent(DocumentType documentType, OperationsType operationsType) {
        super(documentType, EventType.OPERATIONS);
        m_operationsType = operationsType;
    }

    public OperationsType getOperationsType() {
        return m_operationsType;
    }

    private final OperationsType m_operationsType;
}
