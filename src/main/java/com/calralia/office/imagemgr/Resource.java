package com.calralia.office.imagemgr;

import com.calralia.filemanagement.ManagedFile;
import com.calralia.filemanagement.ManagedFileManagement;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;

import java.io.InputStream;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;

/**
 * One resource of a document (an image, mostly): its bytes and the uid made from their CRC32. A resource's name in a
 * document is "uid" followed by the uid in hex and the extension; a managed resource is also kept in the host's managed
 * files under {@link #getManagedIdFromUID(long)}.
 */
public class Resource {

    private static final String MANAGED_ID_PREFIX = "office-resource-";

    private final long uid;

    private final byte[] buffer;

    private final String managedId;

    Resource(long uid, byte[] buffer, String managedId) {
        this.uid = uid;
        this.buffer = buffer;
        this.managedId = managedId;
    }

    public long getUID() {
        return uid;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * @return the id in the managed files, or null when the resource is not kept there
     */
    public String getManagedId() {
        return managedId;
    }

    public static int getCRC32(byte[] data) {
        final CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    static long getUIDFromCRC32(int crc32) {
        return crc32 & 0xFFFFFFFFL;
    }

    /**
     * The uid in a resource name like "uid1a2b3c4d.png" (a path before it is ignored), or 0 when it holds none.
     */
    public static long getUIDFromResourceName(String resourceName) {
        if (null != resourceName) {
            final String name = resourceName.substring(resourceName.lastIndexOf('/') + 1);
            if (name.startsWith("uid")) {
                final int dot = name.indexOf('.');
                try {
                    return Long.parseLong((dot < 0) ? name.substring(3) : name.substring(3, dot), 16);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public static String getManagedIdFromUID(long uid) {
        return MANAGED_ID_PREFIX + Long.toHexString(uid);
    }

    /**
     * Reads the resource from the managed file with the id.
     *
     * @return the resource, or null when there is no such managed file
     */
    public static Resource createFrom(ServiceLookup servicesDEPRECATED, String managedId) throws Exception {
        final ManagedFileManagement files = ServiceLookupRegistry.get().getService(ManagedFileManagement.class);
        if ((null == files) || !files.contains(managedId)) {
            return null;
        }
        final ManagedFile file = files.getByID(managedId);
        try (InputStream in = file.getInputStream()) {
            final byte[] data = IOUtils.toByteArray(in);
            return new Resource(getUIDFromCRC32(getCRC32(data)), data, managedId);
        }
    }
}
