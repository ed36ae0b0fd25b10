/*
 * Document event fixed to EventType.CLOSE that also carries a CloseType saying how the close
 * happened.
 */
package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.doc.DocumentType;

public class CloseEvent extends DocumentEvent {

    public CloseEvent(DocumentType documentType, CloseType closeTye) {
        super(documentType, EventType.CLOSE);
        m_closeType = closeTye;
    }

    public CloseType getCloseType() {
        return m_closeType;
    }

    /**
     * The constructor body runs after this initializer, so the passed value, even null, replaces
     * NONE.
     */
    private CloseType m_closeType = CloseType.NONE;
}
