/*
 * Forwards each chunk of character data received in its context to setTextNumber on the given list
 * item; only characters is overridden.
 */
package com.calralia.office.odt.dom;

import com.calralia.office.odf.SaxContextHandler;

import org.xml.sax.SAXException;

public class TextNumberHandler extends SaxContextHandler {

    final TextListItem listItem;

    public TextNumberHandler(SaxContextHandler parentContext, TextListItem listItem) throws SAXException {
        super(parentContext);

        this.listItem = listItem;
    }

    @Override
    public void characters(String characters) {
        listItem.setTextNumber(characters);
    }
}
