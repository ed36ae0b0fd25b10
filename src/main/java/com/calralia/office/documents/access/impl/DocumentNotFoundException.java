/*
 * Defines a document-specific exception that callers can throw when a requested document cannot be
 * found.
 */
package com.calralia.office.documents.access.impl;

import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.doc.OXDocumentException;

public class DocumentNotFoundException extends OXDocumentException {

    private static final long serialVersionUID = 1495930674537427020L;

    public DocumentNotFoundException() {
        // The message is left empty, and the error reported is the already-disposed code, so
        // handlers see it as a disposed document.
        super("", ErrorCode.GENERAL_DOCUMENT_ALREADY_DISPOSED_ERROR);
    }
}
