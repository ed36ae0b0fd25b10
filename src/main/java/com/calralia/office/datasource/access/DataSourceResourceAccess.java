/*
 * Gives read access to one resource named by the folder, id, version-or-attachment id and optional
 * auth code its getters return, the same values DataSourceAccess.createResourceAccess takes, so
 * its read methods need no arguments.
 */
package com.calralia.office.datasource.access;

import java.io.InputStream;
import java.util.Optional;

/**
 * {@link DataSourceResourceAccess}
 *
 */
public interface DataSourceResourceAccess {

    public String getFolder();

    public String getId();

    public String getVersionOrAttachmentId();

    public Optional<String> getAuthCode();

    public int getContextId();

    public boolean canRead() throws DataSourceException;

    public MetaData getMetaData() throws DataSourceException;

    public InputStream getContentStream() throws DataSourceException;
}
