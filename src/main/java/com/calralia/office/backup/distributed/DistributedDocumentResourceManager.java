/*
 * Records, for each document restore id, the managed-file ids of its resources in two places: the
 * shared resources directory, which any instance can read, and a local map that only this object
 * holds. The constructor registers the object with the DistributedManagedFileLocker. The
 * locker-facing methods work on that local map: getStreamIDCollectionCollection hands out copies,
 * touch reports whether the file manager still holds an id, and updateStates writes timestamps
 * back. Every access to the local map synchronizes on the map, and dispose unregisters the object
 * and clears the map.
 */
package com.calralia.office.backup.distributed;

import com.calralia.exception.OXException;
import com.calralia.filemanagement.ManagedFileManagement;
import com.calralia.office.hazelcast.doc.DocumentResourcesDirectory;
import com.calralia.office.imagemgr.Resource;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentResources;
import com.calralia.office.tools.directory.IStreamIDCollection;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.Validate;

/**
 * Keeps the managed resources (images) of each document's backup in the cluster-wide resources directory, and
 * registers itself with the DistributedManagedFileLocker, whose timer keeps the resources' managed files of the
 * documents of this instance alive.
 */
public class DistributedDocumentResourceManager implements IDistributedManageFileCollection {

    private static final org.apache.commons.logging.Log LOG = com.calralia.log.Log.loggerFor(DistributedDocumentResourceManager.class);

    private final DocumentResourcesDirectory resourcesDirectory;
    private final String uniqueInstanceID;
    private final ManagedFileManagement fileManager;
    private final DistributedManagedFileLocker locker;
    /**
     * Only resources added through this object, keyed by document; it is guarded by synchronizing
     * on the map itself.
     */
    private final Map<DocRestoreID, ResourceStreams> localResources = new HashMap<>();
    /**
     * Random for each object, so two managers on the same instance still report different ids from
     * getUniqueID.
     */
    private final String uniqueID = UUID.randomUUID().toString();

    public DistributedDocumentResourceManager(ServiceLookup servicesDEPRECATED, DocumentResourcesDirectory resourcesDirectory, String uniqueInstanceID) {
        this.resourcesDirectory = resourcesDirectory;
        this.uniqueInstanceID = uniqueInstanceID;
        this.fileManager = ServiceLookupRegistry.get().getService(ManagedFileManagement.class);
        this.locker = DistributedManagedFileLocker.get();
        // Paired with removeCollectionToLock in dispose.
        this.locker.addCollectionToLock(this);
    }

    /**
     * Adds the resource's managed file to the document's resources; false when the resource is no managed file or the
     * directory cannot be written.
     */
    public boolean addResourceRef(DocRestoreID docRestoreID, Resource resource) {
        Validate.notNull(docRestoreID);
        // A null resource is handled like one without a managed id, so both return false before
        // the directory is read.
        final String managedId = (null != resource) ? resource.getManagedId() : null;
        if (null == managedId) {
            return false;
        }
        try {
            final DocumentResources stored = resourcesDirectory.get(docRestoreID);
            // A document's first resource starts a new set, and later ones extend the stored set;
            // adding an id that is already there changes nothing.
            final Set<String> resources = (null != stored) ? stored.getResources() : new HashSet<>();
            resources.add(managedId);
            // The whole entry is rewritten, stamped with this instance's id and the current time.
            resourcesDirectory.set(docRestoreID, new DocumentResources(docRestoreID, uniqueInstanceID, System.currentTimeMillis(), resources));
            synchronized (localResources) {
                // Reached only after the directory write succeeded; if set throws, the catch
                // returns false and leaves the local map unchanged.
                localResources.computeIfAbsent(docRestoreID, ResourceStreams::new).streamIDs.add(managedId);
            }
            return true;
        } catch (OXException e) {
            LOG.warn("RT connection: Exception caught trying to store a document resource in the resources directory, docResId=" + docRestoreID, e);
            return false;
        }
    }

    /**
     * Forgets the document's resources; the managed files are left to expire.
     */
    public void removeDocResources(DocRestoreID docRestoreID) {
        Validate.notNull(docRestoreID);
        try {
            // A failed remove is only logged, and the local entry is dropped anyway, so later
            // copies for the locker no longer include it.
            resourcesDirectory.remove(docRestoreID);
        } catch (OXException e) {
            LOG.warn("RT connection: Exception caught trying to remove document resources from the resources directory, docResId=" + docRestoreID, e);
        }
        synchronized (localResources) {
            localResources.remove(docRestoreID);
        }
    }

    /**
     * The managed file ids of the document's resources, from any instance of the cluster; empty when there are none
     * or the directory cannot be read.
     */
    public Set<String> getDocResources(DocRestoreID docRestoreID) {
        try {
            final DocumentResources stored = resourcesDirectory.get(docRestoreID);
            // Reads the shared directory, not the local map, so the result includes resources
            // added on other instances.
            return (null != stored) ? stored.getResources() : Collections.<String> emptySet();
        } catch (OXException e) {
            LOG.warn("RT connection: Exception caught trying to read document resources from the resources directory, docResId=" + docRestoreID, e);
            return Collections.<String> emptySet();
        }
    }

    @Override
    public String getUniqueID() {
        return uniqueID;
    }

    @Override
    public Set<IStreamIDCollection> getStreamIDCollectionCollection() {
        synchronized (localResources) {
            if (localResources.isEmpty()) {
                // Returns null, not an empty set, when this object tracks no document.
                return null;
            }
            final Set<IStreamIDCollection> copy = new HashSet<>();
            for (ResourceStreams streams : localResources.values()) {
                // Each collection is copied under the lock, so the caller can iterate the result
                // later without the lock and without seeing later additions.
                copy.add(streams.copy());
            }
            return copy;
        }
    }

    @Override
    public boolean touch(DocRestoreID uniqueCollectionID, String streamID) {
        // The document id is not used; the answer depends only on whether the file manager holds
        // the stream id.
        return fileManager.contains(streamID);
    }

    @Override
    public void updateStates(Set<IStreamIDCollection> updatedCollections) {
        synchronized (localResources) {
            for (IStreamIDCollection updated : updatedCollections) {
                // Matches by document id; an entry removed since the copies were handed out is
                // skipped.
                final ResourceStreams streams = localResources.get(updated.getUniqueCollectionID());
                if (null != streams) {
                    // Touches the local original, because the caller only holds copies.
                    streams.touch(updated.getTimeStamp());
                }
            }
        }
    }

    public void dispose() {
        locker.removeCollectionToLock(this);
        synchronized (localResources) {
            localResources.clear();
        }
    }

    /**
     * The managed files of one document's resources.
     */
    private static class ResourceStreams implements IStreamIDCollection {

        private final DocRestoreID docRestoreID;
        private final Set<String> streamIDs = new HashSet<>();
        /**
         * Holds the creation time until updateStates sets a new one.
         */
        private long timeStamp = System.currentTimeMillis();

        ResourceStreams(DocRestoreID docRestoreID) {
            this.docRestoreID = docRestoreID;
        }

        ResourceStreams copy() {
            final ResourceStreams copy = new ResourceStreams(docRestoreID);
            copy.streamIDs.addAll(streamIDs);
            // The copy keeps the timestamp, so the locker sees the last touch time and not the
            // time the copy was made.
            copy.timeStamp = timeStamp;
            return copy;
        }

        @Override
        public DocRestoreID getUniqueCollectionID() {
            return docRestoreID;
        }

        @Override
        public Set<String> getStreamIDs() {
            // Returns the live set, which the manager adds to under the map's lock.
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
    }
}
