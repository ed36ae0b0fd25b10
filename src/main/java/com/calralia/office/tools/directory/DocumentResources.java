package com.calralia.office.tools.directory;

import java.util.HashSet;
import java.util.Set;

/**
 * The managed resources (e.g. images) that a document's backup refers to, with the cluster member that stored them.
 */
public class DocumentResources {

    private final DocRestoreID restoreId;
    private final String uniqueInstanceId;
    private final long timeStamp;
    private final Set<String> resources;

    public DocumentResources(DocRestoreID restoreId, String uniqueInstanceId, long timeStamp, Set<String> resources) {
        this.restoreId = restoreId;
        this.uniqueInstanceId = uniqueInstanceId;
        this.timeStamp = timeStamp;
        this.resources = new HashSet<>(resources);
    }

    public DocRestoreID getRestoreId() {
        return restoreId;
    }

    public String getUniqueInstanceId() {
        return uniqueInstanceId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * The managed resource ids; changes to the set change this container.
     */
    public Set<String> getResources() {
        return resources;
    }
}
