// Stand-in for the middleware host's ConfigurationService: read access to the server's settings.
package com.calralia.config;

import java.util.Map;

import com.calralia.exception.OXException;

public interface ConfigurationService {

    String getProperty(String name);

    String getProperty(String name, String defaultValue);

    int getIntProperty(String name, int defaultValue);

    boolean getBoolProperty(String name, boolean defaultValue);

    Map<String, String> getProperties(PropertyFilter filter) throws OXException;
}
