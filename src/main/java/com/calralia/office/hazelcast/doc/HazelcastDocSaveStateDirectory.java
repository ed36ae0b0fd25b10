/*
 * Binds the generic directory to save states. DocResourceID keys are stored as PortableID, their
 * string form, and DocSaveState values are stored as PortableDocSaveState. The inherited get, set
 * and remove convert on the way in and back out through the three overrides below.
 */
package com.calralia.office.hazelcast.doc;

import com.hazelcast.core.IMap;
import com.calralia.exception.OXException;
import com.calralia.management.ManagementObject;
import com.calralia.office.hazelcast.management.HazelcastDocSaveStateDirectoryManagement;
import com.calralia.office.hazelcast.serialization.document.PortableDocSaveState;
import com.calralia.office.hazelcast.serialization.document.PortableID;
import com.calralia.office.tools.directory.DocResourceID;
import com.calralia.office.tools.directory.DocSaveState;

/**
 * The cluster-wide save-in-progress flags of the documents in the Hazelcast map of the given name.
 */
public class HazelcastDocSaveStateDirectory extends HazelcastDirectory<DocResourceID, DocSaveState, PortableID, PortableDocSaveState> implements DocSaveStateDirectory {

    public HazelcastDocSaveStateDirectory(String mapName) {
        super(mapName);
    }

    public ManagementObject<?> getManagementObject() {
        return new HazelcastDocSaveStateDirectoryManagement(this);
    }

    /**
     * Gives callers the raw portable map, so they can work with PortableID keys directly without
     * converting through the directory's get and set.
     */
    public IMap<PortableID, PortableDocSaveState> getDocSaveStateMapping() throws OXException {
        return getMapping();
    }

    @Override
    protected PortableID toPortable(DocResourceID key) {
        return new PortableID(key);
    }

    @Override
    protected PortableDocSaveState toPortableValue(DocSaveState value) {
        return new PortableDocSaveState(value);
    }

    @Override
    protected DocSaveState fromPortable(PortableDocSaveState value) {
        return PortableDocSaveState.createFrom(value);
    }
}
