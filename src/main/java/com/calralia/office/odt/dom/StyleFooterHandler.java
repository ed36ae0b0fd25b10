/*
 * Parses the children of a footer element. TextContentHelper turns text:p, text:h, text:list and
 * table:table into model objects in the footer's content. Any other element is kept as an
 * ElementNSWriter, appended to the same content in document order, and its subtree is parsed by
 * UnknownContentHandler.
 */
package com.calralia.office.odt.dom;

import com.calralia.office.odf.ElementNSWriter;
import com.calralia.office.odf.SaxContextHandler;
import com.calralia.office.odf.UnknownContentHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StyleFooterHandler extends SaxContextHandler {

    final StyleFooter styleFooter;

    public StyleFooterHandler(SaxContextHandler parentContext, StyleFooter styleFooter) {
        super(parentContext);

        this.styleFooter = styleFooter;
    }

    @Override
    public SaxContextHandler startElement(Attributes attributes, String namespaceURI, String localName, String qName)
            throws SAXException {
        SaxContextHandler contextHandler = TextContentHelper.startElement(this, styleFooter, attributes, namespaceURI, localName, qName);
        // A null result means the element is not one of the four block types.
        if(null!=contextHandler) {
            return contextHandler;
        } else {
            final ElementNSWriter element = new ElementNSWriter(getFileDom(), attributes, namespaceURI, qName);
            styleFooter.getContent().add(element);
            return new UnknownContentHandler(this, element);
        }
    }
}
