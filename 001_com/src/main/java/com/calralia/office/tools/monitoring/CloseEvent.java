/*
 * Records a document close as a CLOSE event that carries how the document was closed.
 */
package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.DocumentType;

public class CloseEvent extends DocumentEvent {
    public CloseEvent(DocumentType documentType, CloseType closeType) {
        super(documentType, EventType.CLOSE);
        m_closeType = closeType;
    }

    public CloseType getCloseType() {
    	return m_closeType;
    }

    /**
     * The constructor always replaces this default with its argument.
     */
    private CloseType m_closeType = CloseType.NONE;
}
