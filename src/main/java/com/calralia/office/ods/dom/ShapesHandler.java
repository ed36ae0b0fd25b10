/*
 * Parses the children of a sheet's shapes container. Each draw:frame becomes a Frame that is added
 * to the sheet's Drawings and whose content FrameContentHandler parses. Any other element is kept
 * as a generic Drawing holding its element, and UnknownContentHandler parses its content.
 */
package com.calralia.office.ods.dom;

import org.apache.xerces.dom.ElementNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ShapesHandler extends SaxContextHandler {
	private final Drawings drawings;
	public ShapesHandler(SheetHandler parentContextHandler, Drawings drawings) {
		super(parentContextHandler);
		this.drawings = drawings;
	}

	@Override
	public SaxContextHandler startElement(Attributes attributes, String uri, String localName, String qName) throws SAXException {
		if(qName.equals("draw:frame")) {
			ElementNSImpl element = new ElementNS(getFileDom(), attributes, uri, qName);
			Frame frame = new Frame(null, element);
			this.drawings.addDrawing(frame);
			return new FrameContentHandler(this, frame);			
		}
		else {
			ElementNSImpl element = new ElementNS(getFileDom(), attributes, uri, qName);
			Drawing drawing = new Drawing(null);
			drawing.setElement(element);
			this.drawings.addDrawing(drawing);
			return new UnknownContentHandler(this, element);
		}
	}
}
