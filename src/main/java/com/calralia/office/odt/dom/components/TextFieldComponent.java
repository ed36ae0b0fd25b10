/*
 * Represents a text field inside a text span and maps the field's attributes to and from the
 * character.field JSON object, leaving all other attributes to the inherited span handling.
 * Incoming string values are stored as attributes in the OpenDocument text namespace with the text
 * prefix, and outgoing attributes are reported by their local names. A field written through
 * applyAttrsFromJSON therefore reads back under the same keys.
 */
package com.calralia.office.odt.dom.components;

import com.calralia.office.odf.AttributeImpl;
import com.calralia.office.odf.DLNode;
import com.calralia.office.odt.dom.TextField;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.odftoolkit.odfdom.component.OdfOperationDocument;
import org.xml.sax.SAXException;

public class TextFieldComponent extends TextSpan_Base {

    public TextFieldComponent(ComponentContext parentContext, DLNode<Object> textFieldNode, int componentNumber) {
        super(parentContext, textFieldNode, componentNumber);
    }

    @Override
    public void applyAttrsFromJSON(OdfOperationDocument operationDocument, JSONObject attrs) throws JSONException, SAXException {
        final JSONObject character = attrs.optJSONObject("character");
        if (character != null) {
            final JSONObject json = character.optJSONObject("field");
            if (json != null) {
                final HashMap<String, AttributeImpl> attributes = ((TextField)getObject()).getAttributes().getMap();
                final Iterator<Map.Entry<String, Object>> jsonIter = json.entrySet().iterator();
                while (jsonIter.hasNext()) {
                    final Map.Entry<String, Object> jsonEntry = jsonIter.next();
                    // Only string values become attributes; numbers, booleans and nested objects
                    // are ignored, and an existing attribute with the same qualified name is
                    // replaced.
                    if (jsonEntry.getValue() instanceof String) {
                        final String qName = "text:" + jsonEntry.getKey();
                        attributes.put(qName, new AttributeImpl("urn:oasis:names:tc:opendocument:xmlns:text:1.0", qName, jsonEntry.getKey(), (String)jsonEntry.getValue()));
                    }
                }
            }
        }
        // The inherited handling runs after the field attributes are stored and receives the same
        // attrs object.
        super.applyAttrsFromJSON(operationDocument, attrs);
    }

    @Override
    public JSONObject createJSONAttrs(OdfOperationDocument operationDocument, JSONObject attrs) throws JSONException, SAXException {
        final HashMap<String, AttributeImpl> attributes = ((TextField) getObject()).getAttributes().getMap();
        // Entries are keyed by local name only, so two attributes that share a local name in
        // different namespaces give one entry, chosen by HashMap iteration order.
        if (attributes.size() > 0) {
            final HashMap<String, String> map = new HashMap<String, String>(attributes.size());
            final Iterator<AttributeImpl> attrIter = attributes.values().iterator();
            while (attrIter.hasNext()) {
                final AttributeImpl attr = attrIter.next();
                map.put(attr.getLocalName(), attr.getValue());
            }
            JSONObject character = attrs.optJSONObject("character");
            // An existing character object is reused, so formatting already in attrs stays
            // alongside the field entry.
            if (character == null) {
                character = new JSONObject();
                attrs.put("character", character);
            }
            character.put("field", map);
        }
        return super.createJSONAttrs(operationDocument, attrs);
    }
}
