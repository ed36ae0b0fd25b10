/*
 * Answers whether the file storage behind one folder offers a capability, such as persistent ids
 * or file versions. The session and folder id are kept from construction, and each query looks up
 * the file access factory again.
 */
package com.calralia.office.tools.files;

import com.calralia.file.storage.FileStorageCapability;
import com.calralia.file.storage.composition.FolderID;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

/**
 * What the storage of a folder can do.
 */
public class StorageHelper {

    private final Session session;

    private final String folderId;

    public StorageHelper(ServiceLookup servicesDEPRECATED, Session session, String folderId) {
        this.session = session;
        this.folderId = folderId;
    }

    public boolean supportsPersistentIDs() {
        return supports(FileStorageCapability.PERSISTENT_IDS);
    }

    public boolean supportsFileVersions() {
        return supports(FileStorageCapability.FILE_VERSIONS);
    }

    private boolean supports(FileStorageCapability capability) {
        final IDBasedFileAccessFactory fileFactory = ServiceLookupRegistry.get().getService(IDBasedFileAccessFactory.class);
        try {
            final FolderID folder = new FolderID(folderId);
            // The folder id is parsed into the service and account that the check runs against. A
            // missing factory, an unparsable folder id or any exception from the check gives
            // false, so "unknown" reads as "unsupported".
            return (null != fileFactory) && fileFactory.createAccess(session).supports(folder.getService(), folder.getAccountId(), capability);
        } catch (Exception e) {
            return false;
        }
    }
}
