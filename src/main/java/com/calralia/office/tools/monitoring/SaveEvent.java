/*
 * Document event fixed to EventType.SAVE that also carries a SaveType, which the constructor
 * always sets from its argument.
 */
package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.doc.DocumentType;

public class SaveEvent extends DocumentEvent {

    public SaveEvent(DocumentType documentType, SaveType saveType) {
        super(documentType, EventType.SAVE);
        m_saveType = saveType;
    }

    public SaveType getSaveType() {
        return m_saveType;
    }

    private SaveType m_saveType = SaveType.NONE;
}
