// Stand-in for the middleware host's ThreadPoolService: the host's thread pool, awaited by bundles as a service.
package com.calralia.threadpool;

public interface ThreadPoolService {
}
