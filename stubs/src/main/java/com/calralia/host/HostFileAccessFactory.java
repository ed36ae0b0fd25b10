// Stand-in for the middleware host's file storage on a local folder: one storage account, the default one that plain
// numeric folder ids name (FolderID.DEFAULT_SERVICE / DEFAULT_ACCOUNT). A plain folder keeps no versions and no extra
// metadata, and a file's id changes with its name, so it retrieves efficiently and no more. Only signed-in users reach it.
package com.calralia.host;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import com.calralia.exception.OXException;
import com.calralia.file.storage.FileStorageCapability;
import com.calralia.file.storage.composition.FolderID;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.session.Session;

public class HostFileAccessFactory implements IDBasedFileAccessFactory {

    private static final Set<FileStorageCapability> CAPABILITIES = EnumSet.of(FileStorageCapability.EFFICIENT_RETRIEVAL);

    @Override
    public IDBasedFileAccess createAccess(Session session) {
        return new IDBasedFileAccess() {

            /**
             * True when the account has all the capabilities; an account other than the local folder's is unknown.
             */
            @Override
            public boolean supports(String serviceId, String accountId, FileStorageCapability... capabilities) throws OXException {
                if (session.getUserId() <= 0) {
                    throw new OXException("File storage: the session has no user");
                }
                if (!FolderID.DEFAULT_SERVICE.equals(serviceId) || !FolderID.DEFAULT_ACCOUNT.equals(accountId)) {
                    throw new OXException("Unknown file storage account " + serviceId + "://" + accountId);
                }
                return CAPABILITIES.containsAll(Arrays.asList(capabilities));
            }
        };
    }
}
