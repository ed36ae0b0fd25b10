package com.calralia.office.backup.distributed;

import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.IStreamIDCollection;

import java.util.Set;

/**
 * Collections registered with DistributedManagedFileLocker are called from its timer thread.
 * getStreamIDCollectionCollection may return null when there is nothing to touch.
 */
public interface IDistributedManageFileCollection {

    /**
     * unique ID to identify this collection
     *
     */
    String getUniqueID();

    /*
     * get a set of elements which contain:
     * - collection of stream ids that contain file resources
     * - the id of the collection itself
     */
    Set<IStreamIDCollection> getStreamIDCollectionCollection();

    /*
     * Touch the given stream-id (e.g touch file resource at document storage via ManagedFileManagement)
     * This method returns true if the files could be successfully touched
     */
    boolean touch(DocRestoreID uniqueCollectionID, String streamID);

    /*
     * update the internal state of the given collection with the changes caused by the touch process
     */
    void updateStates(Set<IStreamIDCollection> updatedCollections);
}
