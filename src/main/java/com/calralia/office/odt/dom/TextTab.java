/*
 * Keeps the text:tab-ref value of a parsed tab and writes it back as an empty text:tab element
 * carrying that attribute.
 */
package com.calralia.office.odt.dom;

import com.calralia.office.odf.SaxContextHandler;

import org.apache.xml.serializer.SerializationHandler;
import org.odftoolkit.odfdom.IElementWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TextTab implements IElementWriter {

    private String tabRef;

    public TextTab(Attributes attributes) {
        // Null attributes or a missing tab-ref leave tabRef null, and it is still passed to
        // addAttribute when writing.
        if(attributes!=null)
            tabRef = attributes.getValue("text:tab-ref");
    }
    
    /**
     * IElementWriter
     */
    @Override
    public void writeObject(SerializationHandler output) throws SAXException {
        output.startElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "tab", "text:tab");
        SaxContextHandler.addAttribute(output, "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "tab-ref", "text:tab-ref", tabRef);
        output.endElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "tab", "text:tab");
    }
}
