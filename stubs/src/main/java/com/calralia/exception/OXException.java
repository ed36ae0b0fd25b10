// Stand-in for the middleware host's OXException: the checked exception of the host API, with the kind of failure.
package com.calralia.exception;

public class OXException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * What failed: something asked for is not there, the user lacks the right, or any other error.
     */
    public enum Category {
        NOT_FOUND, PERMISSION_DENIED, ERROR
    }

    private final Category category;

    public OXException() {
        super();
        category = Category.ERROR;
    }

    public OXException(String message) {
        this(Category.ERROR, message);
    }

    public OXException(Category category, String message) {
        super(message);
        this.category = category;
    }

    public OXException(String message, Throwable cause) {
        super(message, cause);
        category = Category.ERROR;
    }

    public OXException(Throwable cause) {
        super(cause);
        category = Category.ERROR;
    }

    public Category getCategory() {
        return category;
    }
}
