package com.calralia.office.recentfilelist;

import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.doc.ApplicationType;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Manager for one user's recent file list per application type. The list methods change the
 * caller's list in place. The usual flow is read, change, then writeRecentFileList, with flush to
 * complete pending writes.
 */
public interface RecentFileListManager {

    /**
     * Reads the recent file list.
     *
     * @param applicationType The applicationType Specifies the used OX Office application.
     * @return A list filled with the read recently opened files.
     */
    public List<JSONObject> readRecentFileList(ApplicationType applicationType);

    /**
     * Adds the current file to the files list.
     *
     * @param files           The recently opened files
     * @param fileDescriptor  The descriptor of the opened file
     * @param creationDate    The date to be stored with the file entry
     */
    public void addCurrentFile(List<JSONObject> files, JSONObject fileDescriptor, Date creationDate);

    /**
     * Updates the entry of a file in the files list.
     *
     * @param files           The recently opened files
     * @param fileId          The id of the file to be updated
     * @param fileDescriptor  The new descriptor of the file
     * @param creationDate    The date to be stored with the file entry
     */
    public void updateFile(List<JSONObject> files, String fileId, JSONObject fileDescriptor, Date creationDate);

    /**
     * Remove the file from the files list. If it will be found the
     * method returns true.
     *
     * @param files     The recently opened files
     * @param fileDescriptor The fileDescriptor
     *
     * @return Returns true if the file successfully deleted from the list.
     */
    public boolean removeFileFromList(List<JSONObject> files, JSONObject fileDescriptor);

    /**
     * Writes the recent file list.
     *
     * @param applicationType The applicationType Specifies the used OX Office application.
     * @param files          An initiate and/or manipulated list of recently opened files for the current user.
     *
     * @return Returns true if the files successfully written.
     */
    public boolean writeRecentFileList(ApplicationType applicationType, List<JSONObject> files);

    /**
     * Flush all writes.
     *
     * @return Returns true if it flush correctly, if not false.
     */
    public boolean flush();

    /**
     * Migrates the old recentfilelist to the new format for the given app.
     *
     * @param applicationType The applicationType Specifies the used OX Office application.
     * @return Returns true if the migration was executed successfully, false otherwise.
     */
    public boolean migrateOldRecentFileList(ApplicationType applicationType);

    /**
     * Creates and returns a file descriptor JSONObject provided by the file name and the file path.
     *
     * @param  fileName The name of the file, excluding the path.
     * @param  filePath The path to the file excluding the file name.
     * @return A JSONObject describing the file.
     */
    public JSONObject createFileDescriptor(String fileName, String filePath);

    /**
     * Tells whether the given error code counts as important. The criteria are up to the
     * implementation.
     */
    boolean isImportantException(ErrorCode error);
}
