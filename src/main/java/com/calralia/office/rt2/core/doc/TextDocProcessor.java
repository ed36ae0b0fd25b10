package com.calralia.office.rt2.core.doc;

import com.calralia.office.tools.doc.ApplicationType;

/**
 * The {@link TextDocProcessor} class handles operations and actions on a
 * client or server side text document.
 */
public class TextDocProcessor extends EditableDocProcessor {

    /**
     * Same type name the background save manager passes to isOTEnabled for text.
     */
    private static final String DOCTYPE_IDENTIFIER = "text";

    public TextDocProcessor() throws Exception {
        super(ApplicationType.APP_TEXT);
    }

    @Override
    public String getDocTypeIdentifier() {
        return DOCTYPE_IDENTIFIER;
    }
}
