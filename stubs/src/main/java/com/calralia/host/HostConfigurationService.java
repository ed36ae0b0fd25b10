// Stand-in for the middleware host program: its ConfigurationService over the settings file given on the command line.
package com.calralia.host;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.calralia.config.ConfigurationService;
import com.calralia.config.PropertyFilter;

public class HostConfigurationService implements ConfigurationService {

    private final Properties settings = new Properties();

    public HostConfigurationService(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
    }

    @Override
    public String getProperty(String name) {
        return settings.getProperty(name);
    }

    @Override
    public String getProperty(String name, String defaultValue) {
        return settings.getProperty(name, defaultValue);
    }

    @Override
    public int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        try {
            return null == value ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean getBoolProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        return null == value ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    @Override
    public Map<String, String> getProperties(PropertyFilter filter) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String name : settings.stringPropertyNames()) {
            String value = settings.getProperty(name);
            if (filter.accept(name, value)) {
                result.put(name, value);
            }
        }
        return result;
    }
}
