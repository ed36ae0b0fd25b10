package com.calralia.office.tools.service.storage;

/**
 * {@link StorageHelperService} determine the capabilities of the storage of the connected OX Drive. This is a helper service used by other classes.
 *
 */
public interface StorageHelperService {

    /**
     * Get the result of the storage capability efficient retrieval
     *
     * @return
     *  true if the storage has the capability efficient retrieval
     */
    boolean supportsEfficientRetrieval();

    /**
     * Get the result of the storage capability file versions
     *
     * @return
     *  true if the storage has the capability file versions
     */
    boolean supportsFileVersions();

    /**
     * Get the result of the storage capability persistent ids
     *
     * @return
     *  true if the storage supports persitent IDs
     */
    boolean supportsPersistentIDs();

    /**
     * Get the result of the storage capability ignorable version
     *
     * @return
     *  true if the storage supports the fact if a new version specifies the version
     */
    boolean supportsIgnorableVersion();

    /**
     * Get the result of the storage capability extended meta data
     *
     * @return
     *  true if the storage supports extended meta data
     */
    boolean supportsExtendedMetaData();
}
