// Stand-in for the middleware host's file storage File: the metadata of a stored file.
package com.calralia.file.storage;

import java.util.Date;
import java.util.Map;

public interface File {

    enum Field {
        FOLDER_ID("folder_id"), ID("id"), FILENAME("filename"), LAST_MODIFIED("last_modified"), CREATED("creation_date"),
        TITLE("title"), FILE_MIMETYPE("file_mimetype");

        private final String name;

        Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    Date getLockedUntil();

    long getFileSize();

    String getFileName();

    String getFolderId();

    String getId();

    Date getLastModified();

    Date getCreated();

    String getTitle();

    String getFileMIMEType();

    String getDescription();

    void setDescription(String description);

    String getVersion();

    String getFileMD5Sum();

    Map<String, Object> getMeta();

    void setFileName(String fileName);

    void setFolderId(String folderId);

    void setId(String id);

    void setTitle(String title);

    void setFileMIMEType(String mimeType);

    void setFileSize(long size);

    void setVersion(String version);

    void setFileMD5Sum(String md5);

    void setLastModified(Date date);

    void setCreated(Date date);

    void setMeta(Map<String, Object> meta);
}
