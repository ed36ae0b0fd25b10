package com.calralia.office.imagemgr;

/**
 * A resource exception is thrown by the resource manager on problems with the
 * resource byte data representation.
 */
public class ResourceException extends RuntimeException {

    /**
     * Unchecked, so callers of getByteArrayTable are not forced to catch it.
     */
    private static final long serialVersionUID = 1L;

    public ResourceException() {
        super();
    }

    public ResourceException(String msg) {
        super(msg);
    }
}
