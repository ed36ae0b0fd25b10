// Stand-in for the middleware host's realtime PayloadTreeNode: a payload element with its child nodes.
package com.calralia.realtime.payload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.calralia.realtime.util.ElementPath;

public class PayloadTreeNode {

    private final PayloadElement element;
    private final List<PayloadTreeNode> children;

    private PayloadTreeNode(PayloadElement element, List<PayloadTreeNode> children) {
        this.element = element;
        this.children = Collections.unmodifiableList(children);
    }

    public static Builder builder() {
        return new Builder();
    }

    public PayloadElement getPayloadElement() {
        return element;
    }

    public ElementPath getElementPath() {
        return element.getElementPath();
    }

    public List<PayloadTreeNode> getChildren() {
        return children;
    }

    public static class Builder {

        private PayloadElement element;
        private final List<PayloadTreeNode> children = new ArrayList<>();

        public Builder withPayload(PayloadElement payload) {
            this.element = payload;
            return this;
        }

        public Builder withChild(PayloadTreeNode child) {
            children.add(child);
            return this;
        }

        public PayloadTreeNode build() {
            return new PayloadTreeNode(element, children);
        }
    }
}
