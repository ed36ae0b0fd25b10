// Stand-in for the middleware host's realtime ElementPath: the namespace and element name a payload element is found by.
package com.calralia.realtime.util;

import java.util.Objects;

public class ElementPath {

    private final String namespace;
    private final String element;

    public ElementPath(String namespace, String element) {
        this.namespace = namespace;
        this.element = element;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ElementPath) && Objects.equals(namespace, ((ElementPath) o).namespace) && Objects.equals(element, ((ElementPath) o).element);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, element);
    }

    @Override
    public String toString() {
        return namespace + "/" + element;
    }
}
