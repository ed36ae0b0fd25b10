/*
 * Records a document creation as a CREATE event that carries no extra data.
 */
package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.DocumentType;

public class CreateEvent extends DocumentEvent {
    public CreateEvent(DocumentType documentType) {
        super(documentType, EventType.CREATE);
    }
}
