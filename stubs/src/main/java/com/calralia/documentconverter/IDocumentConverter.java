// Stand-in for the middleware host's IDocumentConverter: the client of the document conversion server.
package com.calralia.documentconverter;

import java.io.InputStream;
import java.util.HashMap;

public interface IDocumentConverter {

    /**
     * Converts the job's "InputStream" with the named filter; puts the result's "MimeType" into the result properties.
     *
     * @return the converted data, or null when the conversion failed
     */
    InputStream convert(String filterShortName, HashMap<String, Object> jobProperties, HashMap<String, Object> resultProperties);
}
