/*
 * Binds the generic directory to document resources. DocRestoreID keys are stored as
 * PortableRestoreID, the same key type the document-state directory uses, so the cleanup listener
 * can remove a document's entries from both maps with one key.
 */
package com.calralia.office.hazelcast.doc;

import com.hazelcast.core.IMap;
import com.calralia.exception.OXException;
import com.calralia.management.ManagementObject;
import com.calralia.office.hazelcast.management.HazelcastDocumentResourcesDirectoryManagement;
import com.calralia.office.hazelcast.serialization.document.PortableDocumentResources;
import com.calralia.office.hazelcast.serialization.document.PortableRestoreID;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentResources;

/**
 * The managed resources of the documents' backups in the Hazelcast map of the given name.
 */
public class HazelcastDocumentResourcesDirectory extends HazelcastDirectory<DocRestoreID, DocumentResources, PortableRestoreID, PortableDocumentResources> implements DocumentResourcesDirectory {

    public HazelcastDocumentResourcesDirectory(String mapName) {
        super(mapName);
    }

    public ManagementObject<?> getManagementObject() {
        return new HazelcastDocumentResourcesDirectoryManagement(this);
    }

    /**
     * The raw map is what the cleanup listener removes from; it shares key values with the
     * document-state map.
     */
    public IMap<PortableRestoreID, PortableDocumentResources> getDocResourcesMapping() throws OXException {
        return getMapping();
    }

    @Override
    protected PortableRestoreID toPortable(DocRestoreID key) {
        return new PortableRestoreID(key);
    }

    @Override
    protected PortableDocumentResources toPortableValue(DocumentResources value) {
        return new PortableDocumentResources(value);
    }

    @Override
    protected DocumentResources fromPortable(PortableDocumentResources value) {
        // createFrom returns null for null, so the inherited get of an unknown restore id returns
        // null, with no exception.
        return PortableDocumentResources.createFrom(value);
    }
}
