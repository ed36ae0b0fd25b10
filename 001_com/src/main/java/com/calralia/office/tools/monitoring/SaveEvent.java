/*
 * Records a document save as a SAVE event, with how the document was saved.
 */
package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.DocumentType;

public class SaveEvent extends DocumentEvent {
    public SaveEvent(DocumentType documentType, SaveType saveType) {
        super(documentType, EventType.SAVE);
        m_saveType = saveType;
    }

    public SaveType getSaveType() {
    	return m_saveType;
    }

    /**
     * The constructor always replaces this default with its argument.
     */
    private SaveType m_saveType = SaveType.NONE;
}
