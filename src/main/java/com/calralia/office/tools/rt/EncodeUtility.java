package com.calralia.office.tools.rt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes parts of realtime ids, so that they hold none of the separator characters.
 */
public class EncodeUtility {

    private EncodeUtility() {
    }

    public static String encodeResourcePart(String resourcePart) {
        try {
            return URLEncoder.encode(resourcePart, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
