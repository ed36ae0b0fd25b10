package com.calralia.office.tools.directory;

import org.apache.commons.lang3.StringUtils;

/**
 * Names a document cluster-wide, without a point in time: "<context>@<resource>".
 */
public class DocResourceID {

    private final String id;

    private DocResourceID(String id) {
        this.id = id;
    }

    public static DocResourceID createDocResourceID(String contextId, String docId) {
        return new DocResourceID(contextId + "@" + docId);
    }

    // - create from the string of an already created DocResourceID
    public static DocResourceID createDocResourceID(String docResourceId) {
        return new DocResourceID(docResourceId);
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof DocResourceID) && StringUtils.equals(id, ((DocResourceID) other).id);
    }

    @Override
    public int hashCode() {
        return (null == id) ? 0 : id.hashCode();
    }
}
