/*
 * Declares the call that appends a chunk of operations to a document's backup state with its new
 * OSN.
 */
package com.calralia.office.backup.manager.impl;

import com.calralia.office.tools.message.MessageChunk;
import com.calralia.office.tools.directory.DocRestoreID;

public interface StoreOperationData {

	public boolean storePendingOperationsToDocumentState(DocRestoreID docRestoreId, MessageChunk operations, int newOSN);
}
