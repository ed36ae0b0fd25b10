/*
 * Binds the generic directory to document states. DocRestoreID keys are stored as
 * PortableRestoreID, and DocumentState values are stored as PortableDocumentState. The inherited
 * get, set and remove convert through the overrides below.
 */
package com.calralia.office.hazelcast.doc;

import com.hazelcast.core.IMap;
import com.calralia.exception.OXException;
import com.calralia.management.ManagementObject;
import com.calralia.office.hazelcast.management.HazelcastDocumentDirectoryManagement;
import com.calralia.office.hazelcast.serialization.document.PortableDocumentState;
import com.calralia.office.hazelcast.serialization.document.PortableRestoreID;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentState;

/**
 * The document states of the cluster in the Hazelcast map of the given name.
 */
public class HazelcastDocumentDirectory extends HazelcastDirectory<DocRestoreID, DocumentState, PortableRestoreID, PortableDocumentState> implements DocumentDirectory {

    public HazelcastDocumentDirectory(String mapName) {
        super(mapName);
    }

    public ManagementObject<?> getManagementObject() {
        return new HazelcastDocumentDirectoryManagement(this);
    }

    /**
     * Exposes the raw portable map; the cleanup listener queries it with a member predicate and
     * removes entries by PortableRestoreID without converting any values.
     */
    public IMap<PortableRestoreID, PortableDocumentState> getDocStateMapping() throws OXException {
        return getMapping();
    }

    @Override
    protected PortableRestoreID toPortable(DocRestoreID key) {
        return new PortableRestoreID(key);
    }

    @Override
    protected PortableDocumentState toPortableValue(DocumentState value) {
        return new PortableDocumentState(value);
    }

    @Override
    protected DocumentState fromPortable(PortableDocumentState value) {
        return PortableDocumentState.createFrom(value);
    }
}
