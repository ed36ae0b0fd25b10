/*
 * Declares a store of DocSaveState values keyed by DocResourceID. Lookup and removal each come in
 * a single-key form and a collection form, and there is a set that returns a DocSaveState and a
 * setIfAbsent that returns nothing.
 */
package com.calralia.office.hazelcast.doc;

import com.calralia.exception.OXException;
import com.calralia.office.tools.directory.DocResourceID;
import com.calralia.office.tools.directory.DocSaveState;

import java.util.Collection;
import java.util.Map;

public interface DocSaveStateDirectory {
    public DocSaveState get(DocResourceID key) throws OXException;
    public Map<DocResourceID, DocSaveState> get(Collection<DocResourceID> keys) throws OXException;
    public DocSaveState set(DocResourceID key, DocSaveState value) throws OXException;
    public void setIfAbsent(DocResourceID key, DocSaveState value) throws OXException;
    public DocSaveState remove(DocResourceID key) throws OXException;
    public Map<DocResourceID, DocSaveState> remove(Collection<DocResourceID> keys) throws OXException;
}
