// Stand-in for the middleware host's Attachments: files attached to tasks, appointments and contacts, here files under the
// local folder host.attachments.path: <path>/<context>/<module>/<folder>/<object id>/<attachment id>.
package com.calralia.groupware.attach;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.calralia.exception.OXException;
import com.calralia.groupware.contexts.Context;
import com.calralia.groupware.ldap.User;
import com.calralia.groupware.userconfiguration.UserConfiguration;
import com.calralia.session.Session;

public final class Attachments {

    private static final Attachments INSTANCE = new Attachments();

    private volatile Path root;

    private Attachments() {
    }

    public static Attachments getInstance() {
        return INSTANCE;
    }

    /**
     * Called by the host with the folder of host.attachments.path.
     */
    public void setRoot(Path path) {
        root = path;
    }

    public InputStream getAttachedFile(Session session, int folderId, int attachmentId, int moduleId, int objectId, Context context, User user, UserConfiguration config) throws OXException {
        Path file = null == root ? null : root.resolve(Path.of(String.valueOf(context.getContextId()), String.valueOf(moduleId), String.valueOf(folderId), String.valueOf(objectId), String.valueOf(attachmentId)));
        try {
            if (null == file || !Files.isRegularFile(file)) {
                throw new OXException(OXException.Category.NOT_FOUND, "No attachment " + attachmentId + " of object " + objectId);
            }
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new OXException("Cannot read attachment " + attachmentId, e);
        }
    }
}
