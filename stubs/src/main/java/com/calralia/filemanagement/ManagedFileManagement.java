// Stand-in for the middleware host's ManagedFileManagement: temporary files kept under an id.
package com.calralia.filemanagement;

import java.io.InputStream;

import com.calralia.exception.OXException;

public interface ManagedFileManagement {

    /**
     * @throws OXException when no managed file has the id
     */
    ManagedFile getByID(String id) throws OXException;

    boolean contains(String id);

    /**
     * Keeps the data under the id; with distribute, other nodes may see it too.
     */
    ManagedFile createManagedFile(String id, InputStream data, boolean distribute) throws OXException;
}
