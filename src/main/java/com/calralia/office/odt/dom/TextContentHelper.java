/*
 * Connects ODF block markup with the flat content lists of containers such as headers and footers.
 * On parse, startElement turns paragraphs, headings, lists and tables into model objects and child
 * handlers. On write, write walks the content in order and uses the TextListItem each Paragraph
 * carries to open and close text:list and item elements, so consecutive paragraphs of one list
 * share their enclosing lists.
 */
package com.calralia.office.odt.dom;

import java.util.Iterator;

import com.calralia.office.odf.DLList;
import com.calralia.office.odf.INodeAccessor;
import com.calralia.office.odf.SaxContextHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.serializer.SerializationHandler;
import org.odftoolkit.odfdom.IElementWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TextContentHelper {

    /**
     * Matches on qName only, so the prefixes must be exactly text: and table:. Any other element
     * returns null for the caller to handle.
     */
    static public SaxContextHandler startElement(SaxContextHandler parentHandler, INodeAccessor contentAccessor, Attributes attributes, String namespaceURI, String localName, String qName) throws SAXException {
        if (qName.equals("text:p")) {
            final Paragraph paragraph = new Paragraph(false, attributes, null);
            contentAccessor.getContent().add(paragraph);
            return new ParagraphHandler(parentHandler, paragraph);
        } else if(qName.equals("text:h")) {
            final Paragraph paragraph = new Paragraph(true, attributes, null);
            contentAccessor.getContent().add(paragraph);
            return new ParagraphHandler(parentHandler, paragraph);
        } else if(qName.equals("text:list")) {
            // Nothing is added to the content here; the root TextList, at level 0, goes to
            // TextListHandler, which passes the accessor on to its items.
            return new TextListHandler(parentHandler, contentAccessor, new TextList(null, attributes));
        } else if(qName.equals("table:table")) {
            final Table table = new Table(attributes);
            contentAccessor.getContent().add(table);
            return new TableHandler(parentHandler, table);
        }

        return null;
    }

    static public void write(SerializationHandler output, DLList<Object> content) throws SAXException {

        // The item whose enclosing lists are open in the output, or null when none are; level + 1
        // lists are open.
        TextListItem currentTextListItem = null;
        final Iterator<Object> contentIter = content.iterator();
        while(contentIter.hasNext()) {
            final Object child = contentIter.next();

            if (child instanceof Paragraph) {
                // Open lists are adjusted to this paragraph's item first, and a null item closes
                // them all. The item element itself wraps only this one paragraph.
                currentTextListItem = checkAndUpdateTextListLevel(output, currentTextListItem, ((Paragraph)child).getTextListItem());
                if(null!=currentTextListItem) {
                    startTextListItem(output, currentTextListItem);
                    ((Paragraph)child).writeObject(output);
                    endTextListItem(output, currentTextListItem);
                } else {
                    ((Paragraph)child).writeObject(output);
                }
            }
            else if(child instanceof IElementWriter) {
                // Tables and other writable children end all open lists; objects that are neither
                // are skipped.
                currentTextListItem = updateTextListLevel(output, currentTextListItem, null);
                ((IElementWriter)child).writeObject(output);
            }
        }

        // Closes the lists left open by the last paragraph.
        updateTextListLevel(output, currentTextListItem, null);
    }

    /**
     * Compares list style names on both item chains, from the shallower level up to the root, then
     * closes lists to just above the shallowest level that differs. Example: current at level 2
     * and target at level 1, with both root lists styled A and the level-1 lists styled B and C.
     * setCurrentTo becomes 1, then 0; lists close to level 0, and the final call opens a new
     * level-1 list styled C.
     */
    static private TextListItem checkAndUpdateTextListLevel(SerializationHandler output, TextListItem currentTextListItem, TextListItem targetTextListItem) throws SAXException {
        if ((null!=currentTextListItem) && (null!=targetTextListItem)) {
            // getting the common parent list item, if we have different list styles for
            // list levels we have to handle them separately
            final int currentLevel = currentTextListItem.getListLevel();
            final int targetLevel = targetTextListItem.getListLevel();

            final int testLevel = currentLevel <= targetLevel ? currentLevel : targetLevel;

            int setCurrentTo = -1;
            TextListItem currentTextListParent = currentTextListItem.getParentTextListItem(testLevel);
            TextListItem targetTextListParent = targetTextListItem.getParentTextListItem(testLevel);
            for(int l=testLevel; l>=0; l--) {
                if (!StringUtils.equals(currentTextListParent.getParentTextList().getStyleName(), targetTextListParent.getParentTextList().getStyleName())) {
                    setCurrentTo = l;
                }
                currentTextListParent = currentTextListParent.getParentTextList().getParentTextListItem();
                targetTextListParent = targetTextListParent.getParentTextList().getParentTextListItem();
            }

            if (setCurrentTo!=-1) {
                setCurrentTo -= 1;
                // The root lists differ, so every open list closes.
                if (setCurrentTo==-1) {
                    currentTextListItem = updateTextListLevel(output, currentTextListItem, null);
                } else {
                    currentTextListItem = updateTextListLevel(output, currentTextListItem, targetTextListItem.getParentTextListItem(setCurrentTo));
                }
            }
        }

        return updateTextListLevel(output, currentTextListItem, targetTextListItem);
    }

    /**
     * Steps the open depth one level at a time until it equals the target's level (-1 for null),
     * then returns the target. Equal levels change nothing, even across different lists.
     */
    static private TextListItem updateTextListLevel(SerializationHandler output, TextListItem currentTextListItem, TextListItem targetTextListItem) throws SAXException {
        int currentListLevel = (null!=currentTextListItem) ? currentTextListItem.getListLevel() : -1;
        final int requiredListLevel = (null!=targetTextListItem) ? targetTextListItem.getListLevel() : -1;
        if (currentListLevel > requiredListLevel) {
            // Closing: each step ends a text:list and then the item element holding it. Going from
            // level 2 to null writes end tags for list, item, list, item, list.
            while (currentListLevel > requiredListLevel) {
                currentListLevel--;
                endTextList(output);
                currentTextListItem = currentTextListItem.getParentTextList().getParentTextListItem();
                if (null!=currentTextListItem) {
                    endTextListItem(output, currentTextListItem);
                }
            }
        } else if (currentListLevel < requiredListLevel) {
            // Opening: each step finds the target's ancestor at the new level, opens the item
            // holding its list (there is none at the root), then opens the list. Going from null
            // to level 1 writes list, item, list.
            while (currentListLevel < requiredListLevel) {
                currentListLevel++;

                currentTextListItem = targetTextListItem;
                while(currentTextListItem.getListLevel() != currentListLevel) {
                    currentTextListItem = currentTextListItem.getParentTextList().getParentTextListItem();
                }
                final TextListItem parentTextListItem = currentTextListItem.getParentTextList().getParentTextListItem();
                if(null!=parentTextListItem) {
                    startTextListItem(output, parentTextListItem);
                }

                startTextList(output, currentTextListItem.getParentTextList());
            }
        }
        return targetTextListItem;
    }

    static private void startTextList(SerializationHandler output, TextList textList) throws SAXException {
        output.startElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "list", "text:list");
        textList.writeAttributes(output);
    }

    static private void endTextList(SerializationHandler output) throws SAXException {
        output.endElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "list", "text:list");
    }

    static private void startTextListItem(SerializationHandler output, TextListItem textListItem) throws SAXException {
        if(textListItem.isHeader()) {
            output.startElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "list-header", "text:list-header");
        } else {
            output.startElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "list-item", "text:list-item");
        }
    }

    static private void endTextListItem(SerializationHandler output, TextListItem textListItem) throws SAXException {
        if(textListItem.isHeader()) {
            output.endElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "list-header", "text:list-header");
        } else {
            output.endElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "list-item", "text:list-item");
        }
    }
}
