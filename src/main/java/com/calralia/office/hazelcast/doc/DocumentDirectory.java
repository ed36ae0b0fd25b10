/*
 * Declares a store of DocumentState values keyed by DocRestoreID. Get and remove accept one key or
 * a collection of keys, set returns a DocumentState, and setIfAbsent returns nothing.
 */
package com.calralia.office.hazelcast.doc;

import com.calralia.exception.OXException;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentState;

import java.util.Collection;
import java.util.Map;

public interface DocumentDirectory {
    public DocumentState get(DocRestoreID key) throws OXException;
    public Map<DocRestoreID, DocumentState> get(Collection<DocRestoreID> keys) throws OXException;
    public DocumentState set(DocRestoreID key, DocumentState value) throws OXException;
    public void setIfAbsent(DocRestoreID key, DocumentState value) throws OXException;
    public DocumentState remove(DocRestoreID key) throws OXException;
    public Map<DocRestoreID, DocumentState> remove(Collection<DocRestoreID> keys) throws OXException;
}
