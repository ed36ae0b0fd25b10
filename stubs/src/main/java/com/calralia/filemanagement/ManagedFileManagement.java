// Stand-in for the middleware host's ManagedFileManagement: files kept by id for a time to live that each access renews.
package com.calralia.filemanagement;

import java.io.InputStream;

import com.calralia.exception.OXException;

public interface ManagedFileManagement {

    /**
     * Stores the stream's content under the id; distribute makes it reachable from the other servers of the cluster.
     */
    ManagedFile createManagedFile(String id, InputStream in, boolean distribute) throws OXException;

    ManagedFile getByID(String id) throws OXException;

    /**
     * Whether the file exists; an existing file's time to live starts anew.
     */
    boolean contains(String id);
}
