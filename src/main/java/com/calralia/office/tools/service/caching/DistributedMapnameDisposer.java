package com.calralia.office.tools.service.caching;

/**
 * Maps a service-local map name to the map name actually used.
 */
public interface DistributedMapnameDisposer {

    /**
     * discover the concrete name for a map, which might be used by different services
     *
     * @param name of the map used by the requesting service
     * @return name of the map to be used
     */
    String discoverMapName(String name);

}
