// Stand-in for the middleware host's DefaultFile: file metadata held in fields.
package com.calralia.file.storage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DefaultFile implements File {

    private String fileName;
    private String folderId;
    private String id;
    private String title;
    private String mimeType;
    private String description;
    private long size;
    private String version;
    private String md5;
    private Date lastModified;
    private Date created;
    private Map<String, Object> meta = new HashMap<>();

    public DefaultFile() {
    }

    public DefaultFile(File other) {
        fileName = other.getFileName();
        folderId = other.getFolderId();
        id = other.getId();
        title = other.getTitle();
        mimeType = other.getFileMIMEType();
        description = other.getDescription();
        size = other.getFileSize();
        version = other.getVersion();
        md5 = other.getFileMD5Sum();
        lastModified = other.getLastModified();
        created = other.getCreated();
        meta = new HashMap<>(other.getMeta());
    }

    @Override public Date getLockedUntil() { return null; }
    @Override public long getFileSize() { return size; }
    @Override public String getFileName() { return fileName; }
    @Override public String getFolderId() { return folderId; }
    @Override public String getId() { return id; }
    @Override public Date getLastModified() { return lastModified; }
    @Override public Date getCreated() { return created; }
    @Override public String getTitle() { return title; }
    @Override public String getFileMIMEType() { return mimeType; }
    @Override public String getVersion() { return version; }
    @Override public String getDescription() { return description; }
    @Override public void setDescription(String description) { this.description = description; }
    @Override public String getFileMD5Sum() { return md5; }
    @Override public Map<String, Object> getMeta() { return meta; }
    @Override public void setFileName(String fileName) { this.fileName = fileName; }
    @Override public void setFolderId(String folderId) { this.folderId = folderId; }
    @Override public void setId(String id) { this.id = id; }
    @Override public void setTitle(String title) { this.title = title; }
    @Override public void setFileMIMEType(String mimeType) { this.mimeType = mimeType; }
    @Override public void setFileSize(long size) { this.size = size; }
    @Override public void setVersion(String version) { this.version = version; }
    @Override public void setFileMD5Sum(String md5) { this.md5 = md5; }
    @Override public void setLastModified(Date date) { this.lastModified = date; }
    @Override public void setCreated(Date date) { this.created = date; }
    @Override public void setMeta(Map<String, Object> meta) { this.meta = meta; }
}
