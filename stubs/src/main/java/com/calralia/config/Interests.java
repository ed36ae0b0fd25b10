// Stand-in for the middleware host's Interests: the settings a Reloadable wants to be reloaded for.
package com.calralia.config;

public interface Interests {

    String[] getPropertiesOfInterest();
}
