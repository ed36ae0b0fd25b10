/*
 * Wraps the recent file list manager that the registered factory creates for a session, and passes
 * each call on to it. When the factory service or the session is absent at construction, no
 * delegate exists. Each method then returns a neutral result instead: an empty list, false, null,
 * or nothing at all. Callers can therefore use this class without checking whether the recent file
 * list service is present.
 */
package com.calralia.office.tools.doc;

import com.calralia.office.recentfilelist.RecentFileListManagerFactory;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The recent file lists of a session's user, as the {@link RecentFileListManagerFactory} service makes them. Without
 * that service the lists read as empty and nothing is written.
 */
public class RecentFileListManager implements com.calralia.office.recentfilelist.RecentFileListManager {

    /**
     * Null when no delegate could be made; it is fixed at construction, so a factory registered
     * later is not picked up by this instance.
     */
    private final com.calralia.office.recentfilelist.RecentFileListManager manager;

    public RecentFileListManager(ServiceLookup servicesDEPRECATED, Session session) {
        final RecentFileListManagerFactory factory = ServiceLookupRegistry.get().getService(RecentFileListManagerFactory.class);
        // The servicesDEPRECATED argument is not consulted; the factory comes from the global
        // registry.
        manager = ((null == factory) || (null == session)) ? null : factory.create(session);
    }

    @Override
    public List<JSONObject> readRecentFileList(ApplicationType applicationType) {
        // Without a delegate, a new empty list is returned on each call, so callers may add to it
        // without affecting later reads.
        return (null == manager) ? new ArrayList<>() : manager.readRecentFileList(applicationType);
    }

    @Override
    public void addCurrentFile(List<JSONObject> files, JSONObject fileDescriptor, Date creationDate) {
        if (null != manager) {
            manager.addCurrentFile(files, fileDescriptor, creationDate);
        }
    }

    @Override
    public void updateFile(List<JSONObject> files, String fileId, JSONObject fileDescriptor, Date creationDate) {
        if (null != manager) {
            manager.updateFile(files, fileId, fileDescriptor, creationDate);
        }
    }

    @Override
    public boolean removeFileFromList(List<JSONObject> files, JSONObject fileDescriptor) {
        // The short-circuit keeps an absent delegate from being called, and false reports that
        // nothing was removed; the boolean methods below follow the same pattern.
        return (null != manager) && manager.removeFileFromList(files, fileDescriptor);
    }

    @Override
    public boolean writeRecentFileList(ApplicationType applicationType, List<JSONObject> files) {
        return (null != manager) && manager.writeRecentFileList(applicationType, files);
    }

    @Override
    public boolean flush() {
        return (null != manager) && manager.flush();
    }

    @Override
    public boolean migrateOldRecentFileList(ApplicationType applicationType) {
        return (null != manager) && manager.migrateOldRecentFileList(applicationType);
    }

    @Override
    public JSONObject createFileDescriptor(String fileName, String filePath) {
        // Without a delegate no descriptor is built, so callers must be ready for null.
        return (null == manager) ? null : manager.createFileDescriptor(fileName, filePath);
    }

    @Override
    public boolean isImportantException(ErrorCode error) {
        return (null != manager) && manager.isImportantException(error);
    }
}
