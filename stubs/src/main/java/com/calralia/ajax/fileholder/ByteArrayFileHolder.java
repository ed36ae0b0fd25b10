// Stand-in for the middleware host's file holder: a file an AJAX action answers in the "file" format.
package com.calralia.ajax.fileholder;

public class ByteArrayFileHolder {

    private final byte[] bytes;
    private String name;
    private String contentType;

    public ByteArrayFileHolder(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
