/*
 * Stores document and operation bytes as managed files and tracks, per DocRestoreID, the stream
 * IDs last stored for it in docStreamsMap, which is read or changed only while synchronized on the
 * map. The instance registers itself with the shared DistributedManagedFileLocker, whose timer
 * takes cloned snapshots through getStreamIDCollectionCollection, checks each stream with touch
 * and hands the snapshots back to updateStates, which copies their timestamps onto the live
 * entries.
 */
package com.calralia.office.backup.distributed;

import com.calralia.exception.OXException;
import com.calralia.filemanagement.ManagedFile;
import com.calralia.filemanagement.ManagedFileManagement;
import com.calralia.log.Log;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.IStreamIDCollection;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class DistributedDocumentStreamManager implements IDistributedManageFileCollection {

    private static final org.apache.commons.logging.Log LOG = com.calralia.log.Log.loggerFor(DistributedDocumentStreamManager.class);
    private static final String DOC_STREAM_PREFIX = "office:doc-stream:";
    private static final String OPS_STREAM_PREFIX = "office:ops-stream:";

    private final String uniqueSingletonID;
    private final ManagedFileManagement fileManager;
    /**
     * Keyed by document; an entry exists from the first successful add until removeDocumentStreams
     * or dispose, which is what knowsDocument reports.
     */
    private final HashMap<DocRestoreID, DocStreams> docStreamsMap = new HashMap<DocRestoreID, DocStreams>();
    private final DistributedManagedFileLocker locker;
    private final String uniqueID;

    public DistributedDocumentStreamManager(ServiceLookup servicesDEPRECATED, String uniqueSingletonID) {
        this.fileManager = ServiceLookupRegistry.get().getService(ManagedFileManagement.class);
        this.locker = DistributedManagedFileLocker.get();
        this.uniqueSingletonID = uniqueSingletonID;
        this.uniqueID = UUID.randomUUID().toString();

        // Requires DistributedManagedFileLocker.init to have run first, because get() returns null
        // before init and after destroy.
        this.locker.addCollectionToLock(this);
    }

    public boolean knowsDocument(DocRestoreID docRestoreID) throws OXException {

        Validate.notNull(docRestoreID);

        boolean result = false;

        synchronized(docStreamsMap) {
        	DocStreams aDocStreams = docStreamsMap.get(docRestoreID);
            result = (null != aDocStreams);
        }

        return result;
    }

    public String addDocumentStreams(DocRestoreID docRestoreID, byte[] docData) throws OXException {
        return setDocumentStream(docRestoreID, docData, DOC_STREAM_PREFIX );
    }

    public String addOperationStream(DocRestoreID docRestoreID, byte[] opsData) throws OXException {
        return setDocumentStream(docRestoreID, opsData, OPS_STREAM_PREFIX );
    }

    /**
     * Resolves the ID through the file manager; an OXException from the lookup or from opening the
     * stream yields null instead of propagating.
     */
    public InputStream getStream(String uniqueStreamID) {
        InputStream stream;
    	try {
    		ManagedFile managedFile = fileManager.getByID(uniqueStreamID);
            stream = managedFile.getInputStream();
    	} catch (OXException e) {
    		stream = null;
    	}
        return stream;
    }

    public void removeDocumentStreams(DocRestoreID docRestoreID) {
        synchronized(docStreamsMap) {
        	docStreamsMap.remove(docRestoreID);
        }
    }

    public boolean hasStream(String uniqueStreamID) {
        return StringUtils.isNotEmpty(uniqueStreamID) ? fileManager.contains(uniqueStreamID) : false;
    }

    @Override
    public Set<IStreamIDCollection> getStreamIDCollectionCollection() {
        Set<IStreamIDCollection> result = null;
        synchronized(docStreamsMap) {
            // Returns null rather than an empty set when no document is tracked; the locker skips
            // a collection that returns null.
            if(docStreamsMap.size() > 0) {
                HashSet<IStreamIDCollection> copy = new HashSet<>();
                Collection<DocStreams> docStreams = docStreamsMap.values();

                for(DocStreams doc: docStreams) {
                    // Clones let the timer thread iterate and call touch on entries after the map
                    // lock is released; updateStates later copies their timestamps back.
                    copy.add(doc.clone());
                }

                result = copy;
            }
        }

        return result;
    }

    @Override
    public boolean touch(DocRestoreID uniqueCollectionID, String streamID) {
        // Success only means the file manager still holds the stream ID; the collection ID is not
        // consulted.
        return fileManager.contains(streamID);
    }
    @Override
    public void updateStates(Set<IStreamIDCollection> updatedCollections) {
        synchronized(docStreamsMap) {
            for (IStreamIDCollection updated: updatedCollections) {
                // Snapshots are matched to live entries by collection ID; documents removed since
                // the snapshot was taken are skipped.
                DocStreams docStream = docStreamsMap.get(updated.getUniqueCollectionID());
                if( null != docStream ) {
                    docStream.touch(updated.getTimeStamp());
                }
            }
        }
    }

    @Override
    public String getUniqueID() {
        return uniqueID;
    }

    public void dispose() {
        // Stops the shared locker's timer and clears all its registrations, not just this
        // manager's, and leaves get() returning null.
        DistributedManagedFileLocker.destroy();
        synchronized(docStreamsMap) {
        	docStreamsMap.clear();
        }
    }

    private String setDocumentStream(DocRestoreID docRestoreID, byte[] data, String PREFIX) throws OXException {
        Validate.notNull(docRestoreID);
        String uniqueStreamID = createUniqueStreamID(docRestoreID, PREFIX);
        InputStream inStream = new ByteArrayInputStream(data);
        // The file is written before taking the map lock, so a failure here throws before any
        // entry is created or changed.
        fileManager.createManagedFile(uniqueStreamID, inStream, true);
        synchronized(docStreamsMap) {
        	DocStreams docStreams = docStreamsMap.get(docRestoreID);
            if(null == docStreams) {
                // A document's first stream creates its entry; a later add for the same document
                // reuses that entry and passes it the newer stream ID.
                docStreams = new DocStreams(docRestoreID);
            }
            setStreamID(PREFIX, docStreams, uniqueStreamID);
            docStreamsMap.put(docRestoreID, docStreams);
        }

        IOUtils.closeQuietly(inStream);

        return uniqueStreamID;
    }

    private static String createUniqueStreamID(DocRestoreID docRestoreID, String PREFIX) {
    	Validate.notNull(docRestoreID);
        // For example, the document prefix, a restore ID whose toString is abc and a random UUID
        // give office:doc-stream:abc:<uuid>, so repeated adds never reuse an ID.
        StringBuffer strBuf = new StringBuffer(PREFIX);
        strBuf.append(docRestoreID.toString());
    	strBuf.append(":");
    	strBuf.append(UUID.randomUUID());

    	return strBuf.toString();
    }

    private static void setStreamID(String PREFIX, DocStreams docStreams, String streamID) {
    	// Prefixes other than the two constants leave the entry unchanged.
    	if(null != docStreams) {
	    	if(DOC_STREAM_PREFIX.equals(PREFIX)) {
	    		docStreams.setDocStreamID(streamID);
	    	} else if(OPS_STREAM_PREFIX.equals(PREFIX)) {
	    		docStreams.setOpsStreamID(streamID);
	    	}
    	}
    }
}
