/*
 * When the element closes, the characters passed to endContext become the field's representation.
 */
package com.calralia.office.odt.dom;

import com.calralia.office.odf.SaxContextHandler;

import org.xml.sax.SAXException;

public class TextFieldHandler extends SaxContextHandler {

    final private TextField field;

    public TextFieldHandler(SaxContextHandler parentContext, TextField field) throws SAXException {
        super(parentContext);

        this.field = field;
    }

    @Override
    public void endContext(String qName, String characters) {
        field.setRepresentation(characters);
    }
}
