package com.calralia.office.backup.manager;

import com.calralia.office.imagemgr.Resource;
import com.calralia.office.tools.message.MessageChunk;
import com.calralia.office.tools.directory.DocRestoreID;

import java.util.Set;

/**
 * Keeps per-document backup data (registration data, operations, resources) keyed by restore ID.
 */
public interface DocumentBackupController {

    boolean registerDocument(DocRestoreID docResId, String fileName, String mimeType, int osn, String version, byte[] data);

    boolean updateDocumentInitState(DocRestoreID docResId, int osn);

    boolean deregisterDocument(DocRestoreID docResId);

    void removeDocument(DocRestoreID docResId);

    boolean addOperations(DocRestoreID docResId, MessageChunk actionChunk, int newOSN) throws Exception;

    boolean addResource(DocRestoreID docResId, Resource resource);

    DocumentRestoreData getDocumentRestoreData(DocRestoreID docResId);

    boolean knowsDocument(DocRestoreID docResId);

    /**
     * The cleanup task checks exactly this set against the document directory each period and
     * removes entries that are orphaned or idle.
     */
    Set<DocRestoreID> getDocuments();

    /**
     * This method returns the unique ID of the node s(the instance of the container) within
     * a hazelcast cluster. In case hazelcast is not enabled, it will return a defined default node ID
     *
     * @return             The unique ID within a hazelcast cluster.
     */
    public String getUniqueInstanceID();
}
