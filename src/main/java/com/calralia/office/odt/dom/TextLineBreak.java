/*
 * Writes an empty text:line-break element in the ODF text namespace. It holds no state, so every
 * instance produces identical output.
 */
package com.calralia.office.odt.dom;

import org.apache.xml.serializer.SerializationHandler;
import org.odftoolkit.odfdom.IElementWriter;
import org.xml.sax.SAXException;

public class TextLineBreak implements IElementWriter {

    /**
     * IElementWriter
     */
    @Override
    public void writeObject(SerializationHandler output) throws SAXException {
        output.startElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "line-break", "text:line-break");
        output.endElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "line-break", "text:line-break");
    }
}
