// Stand-in for the middleware host's FileStorageCapability: what a file storage account can do.
package com.calralia.file.storage;

public enum FileStorageCapability {
    EFFICIENT_RETRIEVAL, FILE_VERSIONS, PERSISTENT_IDS, IGNORABLE_VERSION, EXTENDED_METADATA
}
