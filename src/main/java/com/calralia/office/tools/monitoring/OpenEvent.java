/*
 * Document event fixed to EventType.OPEN that also records the OpenType used and the document size
 * as a long. The constructor stores both values as passed, without checks, so a negative size or a
 * null type is kept.
 */
package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.doc.DocumentType;

public class OpenEvent extends DocumentEvent {

    public OpenEvent(DocumentType documentType, OpenType openType, long documentSize) {
        super(documentType, EventType.OPEN);
        m_openType = openType;
        m_documentSize = documentSize;
    }

    public OpenType getOpenType() {
        return m_openType;
    }

    public long getDocumentSize() {
        return m_documentSize;
    }

    private OpenType m_openType = OpenType.NONE;
    private long m_documentSize = 0;
}
