/*
 * Document event with no extra data that only fixes the event type to EventType.CREATE for the
 * given document type.
 */
package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.doc.DocumentType;

public class CreateEvent extends DocumentEvent {

    public CreateEvent(DocumentType documentType) {
        super(documentType, EventType.CREATE);
    }
}
