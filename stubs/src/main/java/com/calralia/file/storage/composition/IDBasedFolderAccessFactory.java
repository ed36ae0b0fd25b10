// Stand-in for the middleware host's IDBasedFolderAccessFactory: hands out a session's folder access.
package com.calralia.file.storage.composition;

import com.calralia.session.Session;

public interface IDBasedFolderAccessFactory {

    IDBasedFolderAccess createAccess(Session session);
}
