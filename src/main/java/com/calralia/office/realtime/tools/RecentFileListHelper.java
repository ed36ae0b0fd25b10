package com.calralia.office.realtime.tools;

import com.calralia.file.storage.File;
import com.calralia.office.tools.doc.ApplicationType;
import com.calralia.office.tools.doc.RecentFileListManager;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Changes the user's recent file list of an application: each change reads the list, changes it, writes and flushes
 * it. Nothing happens without a list manager, file descriptor or application.
 */
public class RecentFileListHelper {

    private RecentFileListHelper() {
    }

    /**
     * Puts the file at the front of the list.
     */
    public static void addToRecentFileList(RecentFileListManager manager, ApplicationType app, JSONObject fileDescriptor, Date lastModified) {
        if ((null != manager) && (null != fileDescriptor) && (ApplicationType.APP_NONE != app)) {
            final List<JSONObject> files = manager.readRecentFileList(app);
            manager.addCurrentFile(files, fileDescriptor, lastModified);
            write(manager, app, files);
        }
    }

    /**
     * Replaces the entry of the file (e.g. after a rename) with the new descriptor.
     */
    public static void updateFileInRecentFileList(RecentFileListManager manager, ApplicationType app, String fileId, JSONObject fileDescriptor, Date lastModified) {
        if ((null != manager) && (null != fileId) && (null != fileDescriptor) && (ApplicationType.APP_NONE != app)) {
            final List<JSONObject> files = manager.readRecentFileList(app);
            manager.updateFile(files, fileId, fileDescriptor, lastModified);
            write(manager, app, files);
        }
    }

    public static void removeFromRecentFileList(RecentFileListManager manager, ApplicationType app, String folderId, String fileId) {
        if ((null != manager) && (null != fileId) && (ApplicationType.APP_NONE != app)) {
            final List<JSONObject> files = manager.readRecentFileList(app);
            final JSONObject fileDescriptor = new JSONObject().put(File.Field.FOLDER_ID.getName(), folderId).put(File.Field.ID.getName(), fileId);
            if (manager.removeFileFromList(files, fileDescriptor)) {
                write(manager, app, files);
            }
        }
    }

    private static void write(RecentFileListManager manager, ApplicationType app, List<JSONObject> files) {
        if (manager.writeRecentFileList(app, files)) {
            manager.flush();
        }
    }
}
