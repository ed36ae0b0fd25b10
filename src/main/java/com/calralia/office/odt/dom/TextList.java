/*
 * Describes one text:list: the list item that contains it, its nesting level, and four attributes
 * that are copied on parse and written back by writeAttributes. TextContentHelper follows the
 * parent-item links upward to compare style names and to reopen enclosing lists when writing.
 */
package com.calralia.office.odt.dom;

import com.calralia.office.odf.SaxContextHandler;

import org.apache.xml.serializer.SerializationHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TextList {

    private String id;
    private String styleName;
    private String continueList;
    private String continueNumbering;
    private final TextListItem parentTextListItem;
    final private int listLevel;

    public TextList(TextListItem parentTextListItem) {
        this.parentTextListItem = parentTextListItem;
        // A root list, with no parent item, is level 0. A nested list is one level deeper than the
        // list holding its parent item; for example, a list inside an item of a level-1 list is
        // level 2.
        this.listLevel = (null!=parentTextListItem) ? (parentTextListItem.getParentTextList().getListLevel() + 1) : 0;
    }

    public TextList(TextListItem parentTextListItem, Attributes attributes) {
        this.parentTextListItem = parentTextListItem;
        this.listLevel = (null!=parentTextListItem) ? (parentTextListItem.getParentTextList().getListLevel() + 1) : 0;
        applyAttributes(attributes);
    }

    private void applyAttributes(Attributes attributes) {
        // Missing attributes are stored as null.
        id = attributes.getValue("xml:id");
        styleName = attributes.getValue("text:style-name");
        continueList = attributes.getValue("text:continue-list");
        continueNumbering = attributes.getValue("text:continue-numbering");
    }

    public void writeAttributes(SerializationHandler output) throws SAXException {
        // All four are passed on even when null, in the order they were read.
        SaxContextHandler.addAttribute(output, "http://www.w3.org/XML/1998/namespace", "id", "xml:id", id);
        SaxContextHandler.addAttribute(output, "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name", "text:style-name", styleName);
        SaxContextHandler.addAttribute(output, "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "continue-list", "text:continue-list", continueList);
        SaxContextHandler.addAttribute(output, "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "continue-numbering", "text:continue-numbering", continueNumbering);
    }

    public TextListItem getParentTextListItem() {
        return parentTextListItem;
    }

    public int getListLevel() {
        return listLevel;
    }

    public String getId() {
        return id;
    }

    public String getStyleName() {
        return styleName;
    }

    /**
     * TextContentHelper compares the style name, so changing it can force lists to be closed and
     * reopened on write.
     */
    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public String getContinueList() {
        return continueList;
    }

    public String getContinueNumbering() {
        return continueNumbering;
    }
}
