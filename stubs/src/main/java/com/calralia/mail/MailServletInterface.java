// Stand-in for the middleware host's MailServletInterface: the mails of a user, here files under the local folder
// host.mail.path: <path>/<user id>/<mail folder>/<mail id>/<attachment>.
package com.calralia.mail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.calralia.exception.OXException;
import com.calralia.mail.dataobjects.MailPart;
import com.calralia.session.Session;

public final class MailServletInterface {

    private static volatile Path root;

    private final Session session;

    private MailServletInterface(Session session) {
        this.session = session;
    }

    /**
     * Called by the host with the folder of host.mail.path.
     */
    public static void setRoot(Path path) {
        root = path;
    }

    public static MailServletInterface getInstance(Session session) throws OXException {
        if (null == root) {
            throw new OXException("No mail storage");
        }
        return new MailServletInterface(session);
    }

    /**
     * The attachment of the mail; throws when there is no such attachment.
     */
    public MailPart getMessageAttachment(String folder, String mailId, String attachment, boolean markSeen) throws OXException {
        Path file = root.resolve(String.valueOf(session.getUserId())).resolve(Path.of(folder, mailId, attachment).normalize().toString());
        if (!file.normalize().startsWith(root) || !Files.isRegularFile(file)) {
            throw new OXException(OXException.Category.NOT_FOUND, "No attachment " + attachment + " of mail " + mailId);
        }
        return () -> {
            try {
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new OXException("Cannot read attachment " + attachment, e);
            }
        };
    }
}
