package com.calralia.office.tools.doc;

import com.calralia.file.storage.File;

import java.util.Date;

import org.json.JSONObject;

/**
 * Describes a stored file to the client as JSON.
 */
public class FileDescriptor {

    private FileDescriptor() {
    }

    /**
     * The file's id, folder, name, title, mime type, size, version and modification time; the last opening time when
     * given.
     */
    public static JSONObject createJSONObject(File file, Date lastOpened) {
        final JSONObject json = new JSONObject();
        json.put("id", file.getId());
        json.put("folder_id", file.getFolderId());
        json.put("filename", file.getFileName());
        json.put("title", null == file.getTitle() ? file.getFileName() : file.getTitle());
        json.put("file_mimetype", file.getFileMIMEType());
        json.put("file_size", file.getFileSize());
        json.put("version", file.getVersion());
        if (null != file.getLastModified()) {
            json.put("last_modified", file.getLastModified().getTime());
        }
        if (null != lastOpened) {
            json.put("last_opened", lastOpened.getTime());
        }
        return json;
    }
}
