/*
 * Declares a store of DocumentResources values keyed by DocRestoreID. Reads and removals work on
 * one key or on a collection that yields a map, set returns a DocumentResources, and setIfAbsent
 * returns nothing.
 */
package com.calralia.office.hazelcast.doc;

import com.calralia.exception.OXException;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentResources;

import java.util.Collection;
import java.util.Map;

public interface DocumentResourcesDirectory {
    public DocumentResources get(DocRestoreID key) throws OXException;
    public Map<DocRestoreID, DocumentResources> get(Collection<DocRestoreID> keys) throws OXException;
    public DocumentResources set(DocRestoreID key, DocumentResources value) throws OXException;
    public void setIfAbsent(DocRestoreID key, DocumentResources value) throws OXException;
    public DocumentResources remove(DocRestoreID key) throws OXException;
    public Map<DocRestoreID, DocumentResources> remove(Collection<DocRestoreID> keys) throws OXException;
}
