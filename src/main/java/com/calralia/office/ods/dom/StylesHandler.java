/*
 * Builds the DOM of a styles part while parsing. At construction it registers the Styles root with
 * its owning schema document. The office:styles and office:automatic-styles elements are handed to
 * dedicated handlers that fill the shared office styles; every other element keeps the generic
 * DOMBuilder context.
 */
package com.calralia.office.ods.dom;

import org.odftoolkit.odfdom.dom.OdfSchemaDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class StylesHandler extends DOMBuilder {
	private static final Logger LOG = LoggerFactory.getLogger(StylesHandler.class);

	private final Styles		stylesDom;
	private OdfSchemaDocument	mSchemaDoc = null ;

	public StylesHandler(Node rootNode, XMLReader xmlReader) throws SAXException {
		super(rootNode, xmlReader, (Styles) rootNode);
		stylesDom = (Styles) rootNode;
		mSchemaDoc = stylesDom.getDocument();
		mSchemaDoc.setStylesDom(stylesDom);
	}

	@Override
	public SaxContextHandler startElement(Attributes attributes, String uri, String localName, String qName) throws SAXException {
		// super.startElement runs for every element, so the specialised handlers receive its
		// returned context as their parent, together with the current node.
		final SaxContextHandler newContext = super.startElement(attributes, uri, localName, qName);
		if (qName.equals("office:styles")) {
			return new OfficeStylesHandler(getCurrentNode(), newContext, getFileDom(), stylesDom.getStyles());
		} else if (qName.equals("office:automatic-styles")) {
			return new OfficeAutomaticStylesHandler(getCurrentNode(), newContext, getFileDom(), stylesDom.getStyles());
		} else {
			return newContext;
		}
	}
}
