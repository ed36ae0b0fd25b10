/*
 * Parses the children of a header element. Block elements that TextContentHelper knows become
 * model objects in the header's content. Anything else becomes an ElementNSWriter appended there,
 * and UnknownContentHandler handles its subtree, so document order is kept.
 */
package com.calralia.office.odt.dom;

import com.calralia.office.odf.ElementNSWriter;
import com.calralia.office.odf.SaxContextHandler;
import com.calralia.office.odf.UnknownContentHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StyleHeaderHandler extends SaxContextHandler {

    final StyleHeader styleHeader;

    public StyleHeaderHandler(SaxContextHandler parentContext, StyleHeader styleHeader) {
        super(parentContext);

        this.styleHeader = styleHeader;
    }

    @Override
    public SaxContextHandler startElement(Attributes attributes, String namespaceURI, String localName, String qName)
            throws SAXException {
        SaxContextHandler contextHandler = TextContentHelper.startElement(this, styleHeader, attributes, namespaceURI, localName, qName);
        // A null result means the qualified name matched none of the known block types.
        if(null!=contextHandler) {
            return contextHandler;
        } else {
            final ElementNSWriter element = new ElementNSWriter(getFileDom(), attributes, namespaceURI, qName);
            styleHeader.getContent().add(element);
            return new UnknownContentHandler(this, element);
        }
    }
}
