// Stand-in for the middleware host's realtime PayloadElement: one datum of a stanza, named by namespace and element, in a format.
package com.calralia.realtime.payload;

import com.calralia.realtime.util.ElementPath;

public class PayloadElement {

    private final Object data;
    private final String format;
    private final String namespace;
    private final String elementName;

    public PayloadElement(Object data, String format, String namespace, String elementName) {
        this.data = data;
        this.format = format;
        this.namespace = namespace;
        this.elementName = elementName;
    }

    public Object getData() {
        return data;
    }

    public String getFormat() {
        return format;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getElementName() {
        return elementName;
    }

    public ElementPath getElementPath() {
        return new ElementPath(namespace, elementName);
    }
}
