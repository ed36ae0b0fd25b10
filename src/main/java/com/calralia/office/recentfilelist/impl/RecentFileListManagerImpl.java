package com.calralia.office.recentfilelist.impl;

import com.calralia.file.storage.File;
import com.calralia.office.recentfilelist.RecentFileListManager;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.doc.ApplicationType;
import com.calralia.office.tools.service.config.UserConfigurationFactory;
import com.calralia.office.tools.service.config.UserConfigurationHelper;
import com.calralia.session.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps the list of each application type as a JSONArray of file descriptors under
 * "&lt;app&gt;/recents" in the user's "io.ox/office" configuration, most recent first. Changes are
 * cached (write-back) until flush. The older list held the same entries as one JSON text (a String
 * value) under that key; migration turns it into the array.
 */
public class RecentFileListManagerImpl implements RecentFileListManager {

    private static final String CONFIG_ID = "io.ox/office";
    private static final String RECENTS = "/recents";
    private static final int MAX_FILES = 20;

    private static final String ID = File.Field.ID.getName();
    private static final String FOLDER_ID = File.Field.FOLDER_ID.getName();
    private static final String FILENAME = File.Field.FILENAME.getName();

    @Autowired
    private UserConfigurationFactory userConfigFactory;

    private final Session session;

    private UserConfigurationHelper config;

    public RecentFileListManagerImpl(Session session) {
        this.session = session;
    }

    public void afterPropertiesSet() {
        config = userConfigFactory.create(session, CONFIG_ID, UserConfigurationHelper.Mode.WRITE_BACK);
    }

    /**
     * APP_NONE has no list and reads as an empty one.
     */
    @Override
    public List<JSONObject> readRecentFileList(ApplicationType applicationType) {
        final List<JSONObject> files = new ArrayList<>();
        final String app = applicationType.toString();
        final JSONArray list = (null != app) ? config.getJSONArray(app + RECENTS) : null;
        for (int i = 0; (null != list) && (i < list.length()); i++) {
            final JSONObject file = list.optJSONObject(i);
            if (null != file) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * The file goes to the front, an older entry of it is dropped, and the list is cut to
     * MAX_FILES entries.
     */
    @Override
    public void addCurrentFile(List<JSONObject> files, JSONObject fileDescriptor, Date creationDate) {
        removeFileFromList(files, fileDescriptor);
        files.add(0, withDate(fileDescriptor, creationDate));
        while (files.size() > MAX_FILES) {
            files.remove(files.size() - 1);
        }
    }

    @Override
    public void updateFile(List<JSONObject> files, String fileId, JSONObject fileDescriptor, Date creationDate) {
        for (int i = 0; i < files.size(); i++) {
            if (fileId.equals(files.get(i).optString(ID, null))) {
                files.set(i, withDate(fileDescriptor, creationDate));
            }
        }
    }

    @Override
    public boolean removeFileFromList(List<JSONObject> files, JSONObject fileDescriptor) {
        boolean removed = false;
        for (Iterator<JSONObject> it = files.iterator(); it.hasNext();) {
            if (isSameFile(it.next(), fileDescriptor)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public boolean writeRecentFileList(ApplicationType applicationType, List<JSONObject> files) {
        final String app = applicationType.toString();
        if ((null != app) && (null == config.getJSONObject(app))) {
            config.setValue(app, new JSONObject());
        }
        return (null != app) && config.setValue(app + RECENTS, new JSONArray(files));
    }

    @Override
    public boolean flush() {
        return config.flushCache();
    }

    /**
     * False when there is no older list (a JSON text) to turn into the array.
     */
    @Override
    public boolean migrateOldRecentFileList(ApplicationType applicationType) {
        final String app = applicationType.toString();
        final String oldList = (null != app) ? config.getString(app + RECENTS) : null;
        try {
            return (null != oldList) && config.setValue(app + RECENTS, new JSONArray(oldList));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public JSONObject createFileDescriptor(String fileName, String filePath) {
        return new JSONObject().put(FILENAME, fileName).put(FOLDER_ID, filePath);
    }

    /**
     * A file that no longer exists is important: its entry is stale.
     */
    @Override
    public boolean isImportantException(ErrorCode error) {
        return error.getCode() == ErrorCode.GENERAL_FILE_NOT_FOUND_ERROR.getCode();
    }

    /**
     * The date is stored as the entry's last modification time.
     */
    private static JSONObject withDate(JSONObject fileDescriptor, Date date) {
        return (null != date) ? fileDescriptor.put(File.Field.LAST_MODIFIED.getName(), date.getTime()) : fileDescriptor;
    }

    /**
     * Same id; a descriptor without id (see createFileDescriptor) matches by folder and file name.
     */
    private static boolean isSameFile(JSONObject entry, JSONObject fileDescriptor) {
        final String id = fileDescriptor.optString(ID, null);
        if (null != id) {
            return id.equals(entry.optString(ID, null));
        }
        return fileDescriptor.optString(FILENAME).equals(entry.optString(FILENAME))
            && fileDescriptor.optString(FOLDER_ID).equals(entry.optString(FOLDER_ID));
    }
}
