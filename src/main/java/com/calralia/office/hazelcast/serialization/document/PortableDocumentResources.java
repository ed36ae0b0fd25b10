/*
 * Converts a document's resource list to and from the portable form kept in the resources
 * directory. The constructor copies from a DocumentResources, and writePortable and readPortable
 * move the four fields under the names declared in CLASS_DEFINITION. createFrom rebuilds a
 * DocumentResources from the portable form: the nested restore id becomes a DocRestoreID again,
 * and each resource id becomes a string.
 */
package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.Portable;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.calralia.hazelcast.serialization.CustomPortable;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentResources;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Cluster-serializable form of DocumentResources: restore id, owning instance uuid, timestamp and the managed resource
 * ids, registered under factory 873, class 204.
 */
public class PortableDocumentResources implements CustomPortable {

    public static final int CLASS_ID = 204;

    private static final String FIELD_DOCRESTOREID = "docRestoreId";
    private static final String FIELD_UNIQUEINSTANCEID = "uuid";
    private static final String FIELD_TIMESTAMP = "timeStamp";
    private static final String FIELD_RESOURCES = "resources";

    public static ClassDefinition CLASS_DEFINITION = null;

    static {
        // The nested fields read PortableRestoreID.CLASS_DEFINITION and
        // PortableResourceID.CLASS_DEFINITION. Touching those fields runs those classes' static
        // initializers first, so their definitions exist before this one is built.
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, CLASS_ID)
            .addPortableField(FIELD_DOCRESTOREID, PortableRestoreID.CLASS_DEFINITION)
            .addUTFField(FIELD_UNIQUEINSTANCEID)
            .addLongField(FIELD_TIMESTAMP)
            .addPortableArrayField(FIELD_RESOURCES, PortableResourceID.CLASS_DEFINITION)
            .build();
    }

    private PortableRestoreID restoreId;
    private String uuid;
    private long timeStamp;
    /**
     * Starts as an empty array, so an instance given no resources has a zero-length array here,
     * not a null one.
     */
    private PortableResourceID[] resources = new PortableResourceID[0];

    public PortableDocumentResources() {
    }

    public PortableDocumentResources(final DocumentResources docResources) {
        // A null argument fails at once with Validate's IllegalArgumentException, before any field
        // is set.
        Validate.notNull(docResources, "Mandatory argument missing: docResources");

        this.restoreId = new PortableRestoreID(docResources.getRestoreId());
        this.uuid = docResources.getUniqueInstanceId();
        this.timeStamp = docResources.getTimeStamp();
        // Each resource id gets wrapped in a PortableResourceID, in the order the source
        // collection iterates.
        this.resources = docResources.getResources().stream().map(PortableResourceID::new).toArray(PortableResourceID[]::new);
    }

    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        writer.writePortable(FIELD_DOCRESTOREID, restoreId);
        writer.writeUTF(FIELD_UNIQUEINSTANCEID, uuid);
        writer.writeLong(FIELD_TIMESTAMP, timeStamp);
        writer.writePortableArray(FIELD_RESOURCES, resources);
    }

    @Override
    public void readPortable(PortableReader reader) throws IOException {
        restoreId = reader.readPortable(FIELD_DOCRESTOREID);
        uuid = reader.readUTF(FIELD_UNIQUEINSTANCEID);
        timeStamp = reader.readLong(FIELD_TIMESTAMP);
        final Portable[] read = reader.readPortableArray(FIELD_RESOURCES);
        // readPortableArray yields a Portable[]; copyOf with PortableResourceID[].class builds a
        // typed array of the same length. An element of another class would make copyOf throw
        // ArrayStoreException.
        resources = Arrays.copyOf(read, read.length, PortableResourceID[].class);
    }

    @Override
    public int getFactoryId() {
        return 873;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public String toString() {
        return "PortableDocumentResources [restoreId=" + restoreId + ", uuid=" + uuid + ", timeStamp=" + timeStamp + ", resources=" + Arrays.toString(resources) + "]";
    }

    /**
     * Returns null for null input.
     */
    public static DocumentResources createFrom(final PortableDocumentResources portableResources) {
        DocumentResources docResources = null;
        if (null != portableResources) {
            // The LinkedHashSet keeps the stored order and merges equal strings; for example, ids
            // a, b, a come back as a, b.
            final Set<String> ids = new LinkedHashSet<>();
            for (PortableResourceID id : portableResources.resources) {
                ids.add(id.toString());
            }
            final PortableRestoreID restoreId = portableResources.restoreId;
            // The DocRestoreID is rebuilt from the two stored parts, resource id and creation
            // time, because the portable key is not itself a DocRestoreID.
            docResources = new DocumentResources(DocRestoreID.create(restoreId.getResourceID(), restoreId.getCreated()), portableResources.uuid, portableResources.timeStamp, ids);
        }
        return docResources;
    }
}
