package org.json;

import org.json.helpers.UnsynchronizedStringWriter;

/**
 * A JSONStringer is a {@link JSONWriter}-based stream of text in JSON format. Methods are
 * available to add objects within JSON objects and JSON arrays to the stream. For each JSON
 * object and JSON array that is currently open, an internal stack remembers state that needs to
 * be validated as elements are added. Another state regards whether JSON keys and values are
 * currently being added or whether to expect key-value pairs next.
 */
public class JSONStringer extends JSONWriter {
    
    /**
     * Creates a new JSONStringer. Simply delegate 
     * to JSONWriter using an UnsynchronizedStringWriter object.
     */
    public JSONStringer() {
        // toString reads the text back from this writer, so it must be one that keeps what is
        // written in memory.
        super(new UnsynchronizedStringWriter());
    }
    
    /** 
     * Return the JSON text once it is complete.
     * @return The JSON text, or null if it is not yet complete.
     */
    @Override
    public String toString() {
        // Returns null for every mode but 'd', so callers get either the whole text or nothing and
        // must check for null.
        return (mode == 'd') ? writer.toString() : null;
    }
}
