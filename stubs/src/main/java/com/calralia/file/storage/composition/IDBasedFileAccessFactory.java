// Stand-in for the middleware host's IDBasedFileAccessFactory: hands out a session's file access.
package com.calralia.file.storage.composition;

import com.calralia.session.Session;

public interface IDBasedFileAccessFactory {

    IDBasedFileAccess createAccess(Session session);
}
