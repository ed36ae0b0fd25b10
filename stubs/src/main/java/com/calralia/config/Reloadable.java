// Stand-in for the middleware host's Reloadable: a service whose settings the host hands over again on a reload.
package com.calralia.config;

public interface Reloadable {

    void reloadConfiguration(ConfigurationService configService);

    Interests getInterests();
}
