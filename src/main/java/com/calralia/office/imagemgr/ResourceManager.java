package com.calralia.office.imagemgr;

import com.calralia.filemanagement.ManagedFileManagement;
import com.calralia.log.Log;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The resources (images) of the documents it serves, by uid. Each added resource is also kept in the host's managed
 * files, so that a request served by another resource manager finds it by its uid.
 */
public class ResourceManager {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(ResourceManager.class);

    private final Map<Long, Resource> resources = new ConcurrentHashMap<>();

    private volatile boolean locked = false;

    public ResourceManager() {
    }

    public Resource getResource(long uid) {
        final Resource resource = resources.get(uid);
        if (locked && (null != resource)) {
            renew(resource);
        }
        return resource;
    }

    /**
     * While locked, the managed files of the resources are kept: locking and each read renew them.
     */
    public void lockResources(boolean lock) {
        locked = lock;
        if (lock) {
            resources.values().forEach(ResourceManager::renew);
        }
    }

    private static void renew(Resource resource) {
        final ManagedFileManagement files = ServiceLookupRegistry.get().getService(ManagedFileManagement.class);
        if ((null != files) && (null != resource.getManagedId()) && !files.contains(resource.getManagedId())) {
            LOG.warn("Managed file of resource " + resource.getManagedId() + " is gone");
        }
    }

    public boolean containsResource(long uid) {
        return resources.containsKey(uid);
    }

    public void addResource(Resource resource) {
        if (null != resource) {
            resources.put(resource.getUID(), resource);
        }
    }

    /**
     * @return the uid of the resource, or 0 when there were no data
     */
    public long addResource(byte[] data) {
        return (null == data) ? 0 : addResource(Resource.getCRC32(data), data);
    }

    public long addResource(int crc32, byte[] data) {
        final long uid = Resource.getUIDFromCRC32(crc32);
        final String managedId = Resource.getManagedIdFromUID(uid);
        final ManagedFileManagement files = ServiceLookupRegistry.get().getService(ManagedFileManagement.class);
        boolean managed = false;
        if (null != files) {
            try {
                managed = files.contains(managedId) || (null != files.createManagedFile(managedId, new ByteArrayInputStream(data), true));
            } catch (Exception e) {
                LOG.warn("Resource " + managedId + " could not be kept as managed file", e);
            }
        }
        resources.put(uid, new Resource(uid, data, managed ? managedId : null));
        return uid;
    }

    /**
     * The resource of the managed file with the id; it is not added yet.
     *
     * @return the resource, or null when there is no such managed file
     */
    public Resource createManagedResource(String managedId) {
        try {
            return Resource.createFrom(null, managedId);
        } catch (Exception e) {
            LOG.warn("Managed resource " + managedId + " could not be read", e);
            return null;
        }
    }
}
