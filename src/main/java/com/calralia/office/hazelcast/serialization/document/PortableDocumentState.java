/*
 * Carries a DocumentState between Hazelcast cluster members as a Portable object. The converting
 * constructor copies every DocumentState value into private fields. writePortable and readPortable
 * move those fields under the wire names declared in CLASS_DEFINITION. createFrom turns a received
 * instance back into a DocumentState through getRestoreId and the other getters, and
 * PortableDocumentFactory creates the empty instance that readPortable fills. The restore id is
 * the only nested Portable, and createFrom cannot work without it. equals and hashCode leave out
 * active and timeStamp, and hashCode also leaves out fileName and mimeType.
 */
package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.calralia.hazelcast.serialization.CustomPortable;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentState;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.Validate;

/**
 * Cluster-serializable form of DocumentState: restore id, owning instance uuid, active flag,
 * timestamp, file name, mime type, backup doc and ops file ids, and the base and current operation
 * state numbers with their versions.
 */
public class PortableDocumentState implements CustomPortable {

    /**
     * Shares factory 873 with PortableDocSaveState, whose class id is 202, so the two ids must
     * stay distinct for the serializer to tell them apart.
     */
    public static final int CLASS_ID = 201;
 
    /**
     * Only the converting constructor and readPortable assign this field, since it has no setter.
     * While it is null, getRestoreId and createFrom fail with a NullPointerException.
     */
    private PortableRestoreID restoreId;
    private static final String FIELD_DOCRESTOREID = "docRestoreId"; 
    
    /**
     * Holds the DocumentState unique instance id; both equals and hashCode include it.
     */
    private String uuid;
    private static final String FIELD_UNIQUEINSTANCEID = "uuid"; 
    
    private boolean active;
    private static final String FIELD_ACTIVE = "active"; 
    
    /**
     * Copied from DocumentState.getTimeStamp and written as a Portable long, so the full 64-bit
     * value survives the round trip.
     */
    private long timeStamp;
    private static final String FIELD_TIMESTAMP = "timeStamp"; 
    
    private String fileName;
    /**
     * The wire name is lowercase filename while the member is fileName; readers on other members
     * look the field up by that exact string.
     */
    private static final String FIELD_FILENAME = "filename"; 
    
    private String mimeType;
    private static final String FIELD_MIMETYPE = "mimeType"; 

    /**
     * Holds the managed doc file id from DocumentState, exposed here as the backup doc id.
     */
    private String doc_file_id;
    /**
     * The wire names differ from the member names. Renaming any of these constants changes the
     * serialized format that other members read.
     */
    private static final String FIELD_DOC_ID = "backup_doc_id";

    /**
     * Follows the same pattern for the managed ops file id, exposed through getBackupOpsId and
     * setBackupOpsId.
     */
    private String ops_file_id;
    private static final String FIELD_OPS_ID = "backup_ops_id";

    /**
     * Both operation state numbers stay 0 until the converting constructor or readPortable sets
     * them.
     */
    private int operationStateNumber = 0;
    /**
     * The base operation state number travels as base_osn and pairs with base_version. The current
     * pair travels separately as current_osn and current_version.
     */
    private static final String FIELD_OSN = "base_osn";

    private String version;
    private static final String FIELD_VERSION = "base_version";

    /**
     * Starts at 0 like the base number; the converting constructor copies it from
     * DocumentState.getCurrentOSN.
     */
    private int currentOperationStateNumber = 0;
    private static final String FIELD_CURRENT_OSN = "current_osn";
    
    private String currentVersion;
    private static final String FIELD_CURRENT_VERSION = "current_version";
    
    /**
     * Built once in the static block below and returned by
     * PortableDocumentFactory.getClassDefinition. Building it reads
     * PortableRestoreID.CLASS_DEFINITION for the nested field, so that definition must already be
     * built at that point.
     */
    public static ClassDefinition CLASS_DEFINITION = null;
    
    static {
        // Factory 873 and CLASS_ID 201 must match getFactoryId, getClassId and
        // PortableDocumentFactory. The names and types listed here must agree with writePortable
        // and readPortable, so adding or changing a field means changing all three.
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, CLASS_ID)
            .addPortableField(FIELD_DOCRESTOREID, PortableRestoreID.CLASS_DEFINITION)
            .addUTFField(FIELD_UNIQUEINSTANCEID)
            .addBooleanField(FIELD_ACTIVE)
            .addLongField(FIELD_TIMESTAMP)
            .addUTFField(FIELD_FILENAME)
            .addUTFField(FIELD_MIMETYPE)
            .addUTFField(FIELD_DOC_ID)
            .addUTFField(FIELD_OPS_ID)
            .addIntField(FIELD_OSN)
            .addUTFField(FIELD_VERSION)
            .addIntField(FIELD_CURRENT_OSN)
            .addUTFField(FIELD_CURRENT_VERSION)
            .build();
    }
    
    /**
     * Needed by the factory; all fields keep their defaults until readPortable fills them.
     */
    public PortableDocumentState() {
        
    }
    
    public PortableDocumentState(final DocumentState doc) {
        // Throws IllegalArgumentException on a null state rather than failing partway through the
        // copy.
        Validate.notNull(doc, "Mandatory argument missing: doc");

        // The restore id is wrapped in a PortableRestoreID; getRestoreId turns it back into a
        // DocRestoreID.
        this.restoreId = new PortableRestoreID(doc.getRestoreId());
        // The remaining values are copied as they are, with no checks, so null strings from
        // DocumentState stay null here.
        this.uuid = doc.getUniqueInstanceId();
        this.active = doc.isActive();
        this.timeStamp = doc.getTimeStamp();
        this.fileName = doc.getFileName();
        this.mimeType = doc.getMimeType();
        // The managed doc and ops file ids of DocumentState are stored in the backup id fields.
        this.doc_file_id = doc.getManagedDocFileId();
        this.ops_file_id = doc.getManagedOpsFileId();
        // The base OSN and version come first, then the current pair; each number keeps its
        // version in the neighbouring field.
        this.operationStateNumber = doc.getBaseOSN();
        this.version = doc.getBaseVersion();
        this.currentOperationStateNumber = doc.getCurrentOSN();
        this.currentVersion = doc.getCurrentVersion();
    }
    
    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        // Keep each name and type in step with readPortable and CLASS_DEFINITION.
        writer.writePortable(FIELD_DOCRESTOREID, restoreId);
        writer.writeUTF(FIELD_UNIQUEINSTANCEID, uuid);
        writer.writeBoolean(FIELD_ACTIVE, active);
        // Written as a long and read back with readLong; changing either type on its own breaks
        // reading data from other members.
        writer.writeLong(FIELD_TIMESTAMP, timeStamp);
        writer.writeUTF(FIELD_FILENAME, fileName);
        writer.writeUTF(FIELD_MIMETYPE, mimeType);
        writer.writeUTF(FIELD_DOC_ID, doc_file_id);
        writer.writeUTF(FIELD_OPS_ID, ops_file_id);
        // Both operation state numbers are ints on the wire, matching addIntField in
        // CLASS_DEFINITION.
        writer.writeInt(FIELD_OSN, operationStateNumber);
        writer.writeUTF(FIELD_VERSION, version);
        writer.writeInt(FIELD_CURRENT_OSN, currentOperationStateNumber);
        writer.writeUTF(FIELD_CURRENT_VERSION, currentVersion);
    }
    
    @Override
    public void readPortable(PortableReader reader) throws IOException {
        // Reads by field name, mirroring writePortable one for one.
        restoreId = reader.readPortable(FIELD_DOCRESTOREID);
        uuid = reader.readUTF(FIELD_UNIQUEINSTANCEID);
        active = reader.readBoolean(FIELD_ACTIVE);
        timeStamp = reader.readLong(FIELD_TIMESTAMP);
        fileName = reader.readUTF(FIELD_FILENAME);
        mimeType = reader.readUTF(FIELD_MIMETYPE);
        doc_file_id = reader.readUTF(FIELD_DOC_ID);
        ops_file_id = reader.readUTF(FIELD_OPS_ID);
        operationStateNumber = reader.readInt(FIELD_OSN);
        version = reader.readUTF(FIELD_VERSION);
        currentOperationStateNumber = reader.readInt(FIELD_CURRENT_OSN);
        currentVersion = reader.readUTF(FIELD_CURRENT_VERSION);
    }
    
    @Override
    public int getFactoryId() {
        // This is the same literal as in the static block; the two must change together.
        return 873;
    }
    
    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    /**
     * Requires restoreId to be set; the DocRestoreID is rebuilt from the wrapped resource id and
     * creation value.
     */
    public DocRestoreID getRestoreId() {
        // Builds a new DocRestoreID on each call from the wrapped resource id and created value,
        // so callers get a DocRestoreID rather than the stored PortableRestoreID.
        return DocRestoreID.create(restoreId.getResourceID(), restoreId.getCreated());
    }
    
    public String getUuid() {
        return uuid;
    }
    
    /**
     * Stores the value that DocumentState calls the unique instance id.
     */
    public void setUuid(String uniqueInstanceId) {
        this.uuid = uniqueInstanceId;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public long getTimeStamp() {
        return timeStamp;
    }
    
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public String getMimeType() {
        return this.mimeType;
    }
    
    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Returns doc_file_id, the value written under backup_doc_id.
     */
    public String getBackupDocId() {
        return doc_file_id;
    }

    public void setBackupDocId(String backupId) {
        doc_file_id = backupId;
    }

    public String getBackupOpsId() {
        return ops_file_id;
    }

    public void setBackupOpsId(String backupId) {
        ops_file_id = backupId;
    }

    public int getBaseOSN() {
        return operationStateNumber;
    }

    public String getBaseVersion() {
        return version;
    }

    /**
     * Setting a base OSN changes the results of both equals and hashCode, unlike setActive or
     * setTimeStamp.
     */
    public void setBaseOSN(int osn) {
        operationStateNumber = osn;
    }

    public void setBaseVersion(String version) {
        this.version = version;
    }

    public int getCurrentOSN() {
        return currentOperationStateNumber;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * The same holds for the current OSN, which createFrom passes to DocumentState after the base
     * version.
     */
    public void setCurrentOSN(int osn) {
        currentOperationStateNumber = osn;
    }

    public void setCurrentVersion(String version) {
        currentVersion = version;
    }

    /**
     * Uses only restoreId, uuid, the backup ids, the operation state numbers and the versions.
     * This is a subset of what equals compares, so equal objects still hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Worked example: a default-constructed instance has every field null or 0, so result runs
        // 1, 31, 961 and so on through eight multiplications by 31. The int wraps past 2^31 and
        // ends at -1807454463.
        result = prime * result + ((restoreId == null) ? 0 : restoreId.hashCode());
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        result = prime * result + ((doc_file_id == null) ? 0 : doc_file_id.hashCode());
        result = prime * result + ((ops_file_id == null) ? 0 : ops_file_id.hashCode());
        // The int fields are added directly. A base OSN of 1 instead of 0 raises the result by
        // 31^3 = 29791, since three more multiplications follow, with int wraparound applied.
        result = prime * result + operationStateNumber;
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        result = prime * result + currentOperationStateNumber;
        result = prime * result + ((currentVersion == null) ? 0 : currentVersion.hashCode());
        return result;
    }

    /**
     * Compares everything except active and timeStamp, so two states that differ only in those
     * count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null argument is unequal, as the equals contract requires.
        if (obj == null) {
            return false;
        }
        // Uses instanceof, so subclass instances can compare equal.
        if (!(obj instanceof PortableDocumentState)) {
            return false;
        }
        PortableDocumentState other = (PortableDocumentState) obj;
        // Each reference field uses the same null-safe pattern: two nulls match, a single null
        // does not, and otherwise String or PortableRestoreID equals decides.
        if (restoreId == null) {
            if (other.restoreId != null) {
                return false;
            }
        } else if (!restoreId.equals(other.restoreId)) {
            return false;
        }
        if (uuid == null) {
            if (other.uuid != null) {
                return false;
            }
        } else if (!uuid.equals(other.uuid)) {
            return false;
        }
        if (fileName == null) {
            if (other.fileName != null) {
                return false;
            }
        } else if (!fileName.equals(other.fileName)) {
            return false;
        }
        if (mimeType == null) {
            if (other.mimeType != null) {
                return false;
            }
        } else if (!mimeType.equals(other.mimeType)) {
            return false;
        }
        if (doc_file_id == null) {
            if (other.doc_file_id != null) {
                return false;
            }
        } else if (!doc_file_id.equals(other.doc_file_id)) {
            return false;
        }
        if (ops_file_id == null) {
            if (other.ops_file_id != null) {
                return false;
            }
        } else if (!ops_file_id.equals(other.ops_file_id)) {
            return false;
        }
        // Primitive ints compare by value, so no null case is needed.
        if (operationStateNumber != other.operationStateNumber) {
            return false;
        }
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equals(other.version)) {
            return false;
        }
        if (currentOperationStateNumber != other.currentOperationStateNumber) {
            return false;
        }
        if (currentVersion == null) {
            if (other.currentVersion != null) {
                return false;
            }
        } else if (!currentVersion.equals(other.currentVersion)) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // The label is PortableDocument, not the class name; restoreId prints through its own
        // toString.
        builder.append("PortableDocument [restoreId=");
        builder.append(restoreId);
        builder.append(", uuid=");
        builder.append(uuid);
        builder.append(", active=");
        builder.append(active);
        builder.append(", timestamp=");
        // Shown as a Date, so timeStamp is read as milliseconds since the epoch.
        builder.append(new Date(timeStamp));
        builder.append(", filename=");
        builder.append(fileName);
        builder.append(", mimetype=");
        builder.append(mimeType);
        builder.append(", doc_file_id=");
        builder.append(doc_file_id);
        builder.append(", ops_file_id=");
        builder.append(ops_file_id);
        builder.append(", osn=");
        builder.append(operationStateNumber);
        builder.append(", version=");
        builder.append(version);
        builder.append(", curr_osn=");
        builder.append(currentOperationStateNumber);
        builder.append(", curr_version=");
        builder.append(currentVersion);
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Returns null for null input. Otherwise restoreId must be set, since getRestoreId
     * dereferences it.
     */
    public static DocumentState createFrom(PortableDocumentState portableDocState) {
        DocumentState docState = null;
        if (null != portableDocState) {
            // The arguments are positional and several are Strings, so a swapped pair such as file
            // name and mime type would still compile; keep this order in step with the
            // DocumentState constructor.
            docState = new DocumentState(portableDocState.getRestoreId(), portableDocState.getUuid(), portableDocState.isActive(),
                portableDocState.getTimeStamp(), portableDocState.getFileName(), portableDocState.getMimeType(),
                portableDocState.getBackupDocId(), portableDocState.getBackupOpsId(), portableDocState.getBaseOSN(), portableDocState.getBaseVersion(),
                portableDocState.getCurrentOSN(), portableDocState.getCurrentVersion());
        }
        return docState;
    }
}
