/*
 * Handles a text:a element like a span, except that the wrapping object passed to TextSpanHandler
 * is a Hyperlink built from the element's attributes.
 */
package com.calralia.office.odt.dom;

import com.calralia.office.odf.SaxContextHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TextAHandler extends TextSpanHandler {

    public TextAHandler(SaxContextHandler parentContext, Attributes attributes, Paragraph paragraph, String defaultStyleName) throws SAXException {
        super(parentContext, attributes, paragraph, new Hyperlink("urn:oasis:names:tc:opendocument:xmlns:text:1.0", attributes), defaultStyleName);
    }
}
