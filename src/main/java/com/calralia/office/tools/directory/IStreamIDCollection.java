package com.calralia.office.tools.directory;

import java.util.Set;

/**
 * The ids of the managed files (streams) that belong to one document, with the time they were last touched.
 */
public interface IStreamIDCollection {

    DocRestoreID getUniqueCollectionID();

    Set<String> getStreamIDs();

    void touch(long timeStamp);

    long getTimeStamp();
}
