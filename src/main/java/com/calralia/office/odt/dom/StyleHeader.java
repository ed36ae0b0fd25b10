/*
 * Models one style:header or style:header-left element: its copied attributes, an id, and an
 * ordered content list that StyleHeaderHandler fills. writeObject writes the element with its
 * attributes. TextContentHelper.write then outputs the children, opening and closing list elements
 * around list paragraphs.
 */
package com.calralia.office.odt.dom;

import com.calralia.office.odf.AttributesImpl;
import com.calralia.office.odf.DLList;
import com.calralia.office.odf.INodeAccessor;

import org.apache.xml.serializer.SerializationHandler;
import org.odftoolkit.odfdom.IElementWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StyleHeader implements IElementWriter, INodeAccessor, IStyleHeaderFooter {

    private final AttributesImpl attributes;
    /**
     * Kept for getId and setId only; it is not written.
     */
    private String id;
    private DLList<Object> content;
    private boolean left;

    public StyleHeader(String id, boolean left) {
        super();
        this.attributes = new AttributesImpl();
        this.left = left;
        this.id = id;
    }

    public StyleHeader(String id, boolean left, Attributes attributes) {
        super();
        this.attributes = new AttributesImpl(attributes);
        this.left = left;
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public DLList<Object> getContent() {
        // Lazy creation means callers never see null, and an empty header writes an element with
        // no children.
        if (content == null) {
            content = new DLList<Object>();
        }
        return content;
    }

    @Override
    public void writeObject(SerializationHandler output) throws SAXException {
        // A true left chooses style:header-left over style:header.
        final String elemName = left ? "header-left" : "header";
        output.startElement("urn:oasis:names:tc:opendocument:xmlns:style:1.0", elemName, "style:" + elemName);
        attributes.write(output);
        TextContentHelper.write(output, getContent());
        output.endElement("urn:oasis:names:tc:opendocument:xmlns:style:1.0", elemName, "style:" + elemName);
    }
}
