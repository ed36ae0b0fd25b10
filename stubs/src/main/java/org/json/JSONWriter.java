// Stands in for the middleware host's org.json fork: the base of JSONStringer (only its writer and mode).
package org.json;

import java.io.Writer;

public class JSONWriter {

    /** 'i' = initial, 'd' = done. */
    protected char mode;

    protected Writer writer;

    public JSONWriter(Writer w) {
        mode = 'i';
        writer = w;
    }
}
