// Stand-in for the middleware host's IDBasedFileAccess: a session's access to the file storages.
package com.calralia.file.storage.composition;

import com.calralia.exception.OXException;
import com.calralia.file.storage.FileStorageCapability;

public interface IDBasedFileAccess {

    boolean supports(String serviceId, String accountId, FileStorageCapability... capabilities) throws OXException;
}
