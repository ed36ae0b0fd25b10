/*
 * Selects map entries whose PortableDocumentState carries the uuid of one cluster member. The uuid
 * is captured from a Member at construction and travels as a single UTF field, so the predicate
 * can be serialized and run wherever the map entries are.
 */
package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.core.Member;
import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.hazelcast.query.Predicate;
import com.calralia.hazelcast.serialization.CustomPortable;

import java.io.IOException;
import java.util.Map;

public class PortableMemberPredicate implements Predicate<PortableRestoreID, PortableDocumentState>, CustomPortable {

    private static final long serialVersionUID = 4634694302155971084L;
    
    public static final int CLASS_ID = 208;
    
    private static final String FIELD_UUID = "uuid";
    
    private String uuid;
    
    /**
     * Built once in the static block; its factory id 873 and field name must match getFactoryId
     * and the field name used by writePortable and readPortable.
     */
    public static ClassDefinition CLASS_DEFINITION = null;
    
    static {
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, CLASS_ID)
            .addUTFField(FIELD_UUID)
            .build();
    }
    
    /**
     * Used by PortableMemberPredicateFactory; uuid stays null until readPortable sets it, and
     * apply needs it set.
     */
    public PortableMemberPredicate() {
        
    }

    public PortableMemberPredicate(Member member) {
        this.uuid = member.getUuid();
    }
    
    @Override
    public boolean apply(final Map.Entry<PortableRestoreID, PortableDocumentState> mapEntry) {
        final PortableDocumentState docState = mapEntry.getValue();
        // A document state with a null uuid simply fails the match.
        return uuid.equals(docState.getUuid());
    }
    
    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        writer.writeUTF(FIELD_UUID, uuid);
    }
    
    @Override
    public void readPortable(PortableReader reader) throws IOException {
        uuid = reader.readUTF(FIELD_UUID);
    }
    
    @Override
    public int getFactoryId() {
        return 873;
    }
    
    @Override
    public int getClassId() {
        return CLASS_ID;
    }
    
}
