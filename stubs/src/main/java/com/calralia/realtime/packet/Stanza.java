// Stand-in for the middleware host's realtime Stanza: a packet from one ID to another carrying payload trees.
package com.calralia.realtime.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.calralia.realtime.payload.PayloadElement;
import com.calralia.realtime.payload.PayloadTree;
import com.calralia.realtime.payload.PayloadTreeNode;
import com.calralia.realtime.util.ElementPath;
import com.google.common.base.Optional;

public abstract class Stanza {

    private ID from;
    private ID to;
    private ID onBehalfOf;
    private String selector;
    private String tracer;
    private final List<PayloadTree> payloads = new ArrayList<>();

    public ID getFrom() {
        return from;
    }

    public void setFrom(ID from) {
        this.from = from;
    }

    public ID getTo() {
        return to;
    }

    public void setTo(ID to) {
        this.to = to;
    }

    public ID getOnBehalfOf() {
        return onBehalfOf;
    }

    public void setOnBehalfOf(ID onBehalfOf) {
        this.onBehalfOf = onBehalfOf;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getTracer() {
        return tracer;
    }

    public void setTracer(String tracer) {
        this.tracer = tracer;
    }

    public void addPayload(PayloadTree tree) {
        payloads.add(tree);
    }

    public List<PayloadTree> getPayloadTrees() {
        return payloads;
    }

    /**
     * The payload elements at the given path, at any depth of the trees.
     */
    public Collection<PayloadElement> filterPayloadElements(ElementPath path) {
        List<PayloadElement> found = new ArrayList<>();
        for (PayloadTree tree : payloads) {
            collect(tree.getRoot(), path, found);
        }
        return found;
    }

    /**
     * The data of the first element at the given path, when it is of the given type.
     */
    public <T> Optional<T> getSinglePayload(ElementPath path, Class<T> type) {
        for (PayloadElement element : filterPayloadElements(path)) {
            if (type.isInstance(element.getData())) {
                return Optional.of(type.cast(element.getData()));
            }
        }
        return Optional.absent();
    }

    private static void collect(PayloadTreeNode node, ElementPath path, List<PayloadElement> found) {
        if (path.equals(node.getElementPath())) {
            found.add(node.getPayloadElement());
        }
        for (PayloadTreeNode child : node.getChildren()) {
            collect(child, path, found);
        }
    }
}
