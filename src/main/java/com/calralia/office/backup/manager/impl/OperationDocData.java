/*
 * Immutable value holding a document's restore id, an applied operation chunk and the OSN reached
 * after it; the getters return what the constructor received.
 */
package com.calralia.office.backup.manager.impl;

import com.calralia.office.tools.message.MessageChunk;
import com.calralia.office.tools.directory.DocRestoreID;

public class OperationDocData {

    private final DocRestoreID docResId;
    private final MessageChunk appliedOperations;
    /**
     * OSN after the chunk's operations.
     */
    private final int newOSN;

    public OperationDocData(final DocRestoreID docResId, final MessageChunk appliedOperations, int newOSN) {
        super();
        this.docResId = docResId;
        this.appliedOperations = appliedOperations;
        this.newOSN = newOSN;
    }

    public final DocRestoreID getID() {
        return docResId;
    }

    public final MessageChunk getOperations() {
        return appliedOperations;
    }

    public final int getOSN() {
        return newOSN;
    }
}
