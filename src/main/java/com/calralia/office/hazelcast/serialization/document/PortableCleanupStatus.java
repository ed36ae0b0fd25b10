/*
 * Holds the value stored in the cleanup-lock map: the uuid of the member that claimed a departed
 * member's cleanup and the claim time in epoch milliseconds. writePortable and readPortable use
 * the two field names and types that CLASS_DEFINITION lists, so a status written on one member
 * reads back on another.
 */
package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.calralia.hazelcast.serialization.CustomPortable;

import java.io.IOException;

/**
 * The value of the cleanup lock of a departed cluster member (the key is that member's uuid): the member that took the
 * lock to drop the departed member's entries, and when. Factory 873, class 207.
 */
public class PortableCleanupStatus implements CustomPortable {

    public static final int CLASS_ID = 207;

    private static final String FIELD_CLEANUP_UUID = "cleanupUuid";
    private static final String FIELD_TIMESTAMP = "timeStamp";

    public static ClassDefinition CLASS_DEFINITION = null;

    static {
        // The factory and class ids here must equal what getFactoryId and getClassId return, or
        // the definition would not match the instances it describes.
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, CLASS_ID)
            .addUTFField(FIELD_CLEANUP_UUID)
            .addLongField(FIELD_TIMESTAMP)
            .build();
    }

    private String cleanupUuid;
    private long timeStamp;

    /**
     * Used when deserializing: the fields stay unset until readPortable fills them.
     */
    public PortableCleanupStatus() {
    }

    /**
     * The cleanup listener passes the local member's uuid and System.currentTimeMillis().
     */
    public PortableCleanupStatus(String cleanupUuid, long timeStamp) {
        this.cleanupUuid = cleanupUuid;
        this.timeStamp = timeStamp;
    }

    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        writer.writeUTF(FIELD_CLEANUP_UUID, cleanupUuid);
        writer.writeLong(FIELD_TIMESTAMP, timeStamp);
    }

    @Override
    public void readPortable(PortableReader reader) throws IOException {
        cleanupUuid = reader.readUTF(FIELD_CLEANUP_UUID);
        timeStamp = reader.readLong(FIELD_TIMESTAMP);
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
        return "PortableCleanupStatus [cleanupUuid=" + cleanupUuid + ", timeStamp=" + timeStamp + "]";
    }
}
