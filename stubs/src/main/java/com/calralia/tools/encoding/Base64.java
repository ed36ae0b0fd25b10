// Stand-in for the middleware host's Base64: decodes base64 text (line breaks allowed).
package com.calralia.tools.encoding;

public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
