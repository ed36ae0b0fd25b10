/*
 * Parses the children of a text:list. Each text:list-item or text:list-header becomes a
 * TextListItem tied to this list, with the boolean marking a header, and is handed to a
 * TextListItemHandler together with the content accessor. Any other child is handled by this same
 * handler, so its descendants are still searched for list items.
 */
package com.calralia.office.odt.dom;

import com.calralia.office.odf.INodeAccessor;
import com.calralia.office.odf.SaxContextHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TextListHandler extends SaxContextHandler {

    final INodeAccessor elementWriterAccessor;
    final TextList textList;

    public TextListHandler(SaxContextHandler parentContext, INodeAccessor elementWriterAccessor, TextList textList) throws SAXException {
        super(parentContext);

        this.elementWriterAccessor = elementWriterAccessor;
        this.textList = textList;
    }

    @Override
    public SaxContextHandler startElement(Attributes attributes, String namespaceURI, String localName, String qName) throws SAXException {
        if(qName.equals("text:list-item")) {
            return new TextListItemHandler(this, elementWriterAccessor, new TextListItem(textList, false, attributes));
        } else if(qName.equals("text:list-header")) {
            return new TextListItemHandler(this, elementWriterAccessor, new TextListItem(textList, true, attributes));
        } else {
            return this;
        }
    }
}
