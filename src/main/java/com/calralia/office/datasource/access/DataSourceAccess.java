package com.calralia.office.datasource.access;

import java.io.InputStream;
import java.util.Optional;

/**
 * Reads items of one data source, addressed by folder, id and version or attachment id. All reads
 * except canRead also take an optional auth code.
 */
public interface DataSourceAccess {

    /**
     * @param folder
     * @param id
     * @param versionOrAttachmentId
     * @return
     * @throws DataSourceException
     */
    boolean canRead(String folder, String id, String versionOrAttachmentId) throws DataSourceException;

    /**
     * @param folder
     * @param id
     * @param versionOrAttachmentId
     * @return
     * @throws DataSourceException
     */
    MetaData getMetaData(String folder, String id, String versionOrAttachmentId, Optional<String> authCode) throws DataSourceException;

    /**
     * @param folder
     * @param id
     * @param versionOrAttachmentId
     * @return
     * @throws DataSourceException
     */
    InputStream getContentStream(String folder, String id, String versionOrAttachmentId, Optional<String> authCode) throws DataSourceException;

    /**
     * @param folder
     * @param id
     * @param versionOrAttachmentId
     * @return
     * @throws DataSourceException
     */
    DataSourceResourceAccess createResourceAccess(String folder, String id, String versionOrAttachmentId, Optional<String> authCode) throws DataSourceException;

    /**
     * Same context id is exposed by DataSourceResourceAccess.
     */
    public int getContextId();

    public String getDataSource();
}
