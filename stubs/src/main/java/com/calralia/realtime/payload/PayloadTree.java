// Stand-in for the middleware host's realtime PayloadTree: a tree of payload elements in a stanza.
package com.calralia.realtime.payload;

public class PayloadTree {

    private final PayloadTreeNode root;

    public PayloadTree(PayloadTreeNode root) {
        this.root = root;
    }

    public PayloadTreeNode getRoot() {
        return root;
    }
}
