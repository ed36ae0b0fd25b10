package com.calralia.office.rt2.hazelcast;

/**
 * Health of one cluster node as the rt2 parts see it: the node, its state and type, and the node that cleans up after
 * it.
 */
public class RT2NodeHealthState {

    private final String nodeUUID;
    private final String nodeName;
    private final String state;
    private final String nodeType;
    private final String cleanupUUID;

    public RT2NodeHealthState(String nodeUUID, String nodeName, String state, String nodeType, String cleanupUUID) {
        this.nodeUUID = nodeUUID;
        this.nodeName = nodeName;
        this.state = state;
        this.nodeType = nodeType;
        this.cleanupUUID = cleanupUUID;
    }

    public String getNodeUUID() {
        return nodeUUID;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getState() {
        return state;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getCleanupUUID() {
        return cleanupUUID;
    }
}
