// Stand-in for the middleware host's DistributedFileManagement: the managed files' spread to the other servers of the
// cluster, awaited by bundles as a service.
package com.calralia.filemanagement;

public interface DistributedFileManagement {
}
