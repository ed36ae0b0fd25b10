/*
 * Holds a run of character data and writes it in ODF whitespace form. Single spaces between words
 * stay plain characters. A leading space, or any run of two or more spaces, becomes a text:s
 * element, with text:c giving the count when it is above one.
 */
package com.calralia.office.odt.dom;

import com.calralia.office.odf.SaxContextHandler;

import org.apache.xml.serializer.SerializationHandler;
import org.odftoolkit.odfdom.IElementWriter;
import org.xml.sax.SAXException;

public class Text implements IElementWriter {

    private String text = "";

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * IElementWriter
     */
    @Override
    public void writeObject(SerializationHandler output) throws SAXException {
        // Example: "a  b" writes "a", then text:s with c=2, then "b"; " x" writes text:s without
        // c, then "x"; a single trailing space stays a plain space.
        int index = 0;
        while (index < text.length()) {
            if (text.charAt(index) == ' ') {
                final int spaceCount = countSpaces(text, index);
                if (index == 0 || spaceCount > 1) {
                    output.startElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "s", "text:s");
                    if (spaceCount > 1) {
                        SaxContextHandler.addAttribute(output, "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "c", "text:c", Integer.toString(spaceCount));
                    }
                    output.endElement("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "s", "text:s");
                } else {
                    output.characters(" ");
                }
                // Each branch advances by at least one, because the current character decides the
                // branch, so the loop always ends.
                index += spaceCount;
            } else {
                final int nonSpaceCount = countNonSpaces(text, index);
                output.characters(text.substring(index, index + nonSpaceCount));
                index += nonSpaceCount;
            }
        }
    }

    /**
     * Only U+0020 counts; tabs and other whitespace end the run, and the result is 0 at the end of
     * the string.
     */
    static public int countSpaces(String text, int startIndex) {
        int count = 0;
        while (((startIndex + count) < text.length()) && (text.charAt(startIndex + count) == ' ')) {
            count++;
        }
        return count;
    }

    static public int countNonSpaces(String text, int startIndex) {
        int count = 0;
        while (((startIndex + count) < text.length()) && (text.charAt(startIndex + count) != ' ')) {
            count++;
        }
        return count;
    }
}
