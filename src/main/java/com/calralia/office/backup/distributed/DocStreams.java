package com.calralia.office.backup.distributed;

import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.IStreamIDCollection;

import java.util.HashSet;
import java.util.Set;

/**
 * The managed files of one document's backup: its document stream and its operations stream.
 */
public class DocStreams implements IStreamIDCollection, Cloneable {

    private final DocRestoreID docRestoreID;
    private String docStreamID;
    private String opsStreamID;
    private long timeStamp;

    public DocStreams(DocRestoreID docRestoreID) {
        this.docRestoreID = docRestoreID;
        this.timeStamp = System.currentTimeMillis();
    }

    public void setDocStreamID(String docStreamID) {
        this.docStreamID = docStreamID;
    }

    public void setOpsStreamID(String opsStreamID) {
        this.opsStreamID = opsStreamID;
    }

    @Override
    public DocRestoreID getUniqueCollectionID() {
        return docRestoreID;
    }

    /**
     * The ids that are set, document stream first.
     */
    @Override
    public Set<String> getStreamIDs() {
        final Set<String> streamIDs = new HashSet<>();
        if (null != docStreamID) {
            streamIDs.add(docStreamID);
        }
        if (null != opsStreamID) {
            streamIDs.add(opsStreamID);
        }
        return streamIDs;
    }

    @Override
    public void touch(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * A copy for the locker's thread; the fields are immutable values, so a shallow copy is a full one.
     */
    @Override
    public DocStreams clone() {
        try {
            return (DocStreams) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
