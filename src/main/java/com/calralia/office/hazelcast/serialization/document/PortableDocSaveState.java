/*
 * Converts a DocSaveState into a form the Hazelcast Portable serializer can send between cluster
 * members, and converts it back. The converting constructor copies the resource id and the save
 * flag. writePortable and readPortable move both values by the field names listed in
 * CLASS_DEFINITION. createFrom rebuilds a DocSaveState from a received copy, and
 * PortableDocSaveStateFactory creates the empty instance that readPortable fills.
 */
package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.calralia.hazelcast.serialization.CustomPortable;
import com.calralia.office.tools.directory.DocResourceID;
import com.calralia.office.tools.directory.DocSaveState;

import java.io.IOException;

import org.apache.commons.lang.Validate;

/**
 * Cluster-serializable form of DocSaveState: a document resource id plus the save-in-progress
 * flag, registered under factory 873, class 202.
 */
public class PortableDocSaveState implements CustomPortable {

    public static final int CLASS_ID = 202;
    
    /**
     * A nested Portable, so it is written with its own class definition. It stays null after the
     * no-argument constructor until readPortable or setResourceId sets it.
     */
    private PortableID resourceId;
    private static final String FIELD_DOCRESOURCEID = "docResourceId";
    
    private boolean saveInProgress;
    private static final String FIELD_SAVE_IN_PROGRESS = "saveInProgress";
    
    /**
     * Assigned once by the static block below and returned by
     * PortableDocSaveStateFactory.getClassDefinition, so the factory and this class share one
     * definition.
     */
    public static ClassDefinition CLASS_DEFINITION = null;
    
    static {
        // Factory 873 and CLASS_ID must match getFactoryId, getClassId and
        // PortableDocSaveStateFactory. Field names and types here must agree with writePortable
        // and readPortable.
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, CLASS_ID)
            .addPortableField(FIELD_DOCRESOURCEID, PortableID.CLASS_DEFINITION)
            .addBooleanField(FIELD_SAVE_IN_PROGRESS)
            .build();
    }
    
    /**
     * Needed by the factory; fields stay unset until readPortable fills them.
     */
    public PortableDocSaveState() {
        
    }
    
    public PortableDocSaveState(final DocSaveState doc) {
        // Fails fast with an IllegalArgumentException on a null state instead of failing later in
        // the copy.
        Validate.notNull(doc, "Mandatory argument missing: doc");
        
        // The resource id is wrapped in a PortableID so it can be written as a nested Portable
        // field.
        this.resourceId = new PortableID(doc.getResourceId());
        this.saveInProgress = doc.getSaveInProgress();
    }
    
    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        writer.writePortable(FIELD_DOCRESOURCEID, resourceId);
        writer.writeBoolean(FIELD_SAVE_IN_PROGRESS, saveInProgress);
    }
    
    @Override
    public void readPortable(PortableReader reader) throws IOException {
        // The serializer creates the nested object through the factory whose class id matches,
        // such as PortableIDFactory, and only then assigns it here.
        resourceId = reader.readPortable(FIELD_DOCRESOURCEID);
        saveInProgress = reader.readBoolean(FIELD_SAVE_IN_PROGRESS);
    }
    
    @Override
    public int getFactoryId() {
        // This is the same literal as in the static block; change both together, or this class and
        // its definition will name different factories.
        return 873;
    }
    
    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    public PortableID getResourceId() {
        return resourceId;
    }
    
    public void setResourceId(PortableID resourceId) {
        this.resourceId = resourceId;
    }
    
    /**
     * Returns the saveInProgress flag. The getter and setter names differ from the field name and
     * the wire name.
     */
    public boolean getSaveState() {
        return saveInProgress;
    }
    
    public void setSaveState(boolean state) {
        this.saveInProgress = state;
    }
    
    /**
     * Example: a null id with saveInProgress true gives 31*1+0 = 31, then 31*31+1 = 962.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((resourceId == null) ? 0 : resourceId.hashCode());
        result = prime * result + (saveInProgress ? 1 : 0); 
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof rather than a class check, so a subclass instance with equal fields also
        // compares equal.
        if (!(obj instanceof PortableDocSaveState)) {
            return false;
        }
        PortableDocSaveState other = (PortableDocSaveState) obj;
        if (resourceId == null) {
            if (other.resourceId != null) {
                return false;
            }
        } else if (!resourceId.equals(other.resourceId)) {
            return false;
        }
        if (this.saveInProgress != other.saveInProgress) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // A default-constructed instance prints as PortableSaveState [id=null, state=false]; the
        // label differs from the class name.
        builder.append("PortableSaveState [id=");
        builder.append(resourceId);
        builder.append(", state=");
        builder.append(saveInProgress);
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Returns null for null input. Otherwise resourceId must be set, since its string form
     * rebuilds the DocResourceID.
     */
    public static DocSaveState createFrom(final PortableDocSaveState portableSaveState) {
        DocSaveState saveState = null;
        if (null != portableSaveState) {
            // The id passes through PortableID.toString, so that string must stay in a form
            // DocResourceID.createDocResourceID accepts. The flag comes from getSaveState.
            saveState = new DocSaveState(DocResourceID.createDocResourceID(portableSaveState.getResourceId().toString()), portableSaveState.getSaveState());
        }
        return saveState;
    }
}
