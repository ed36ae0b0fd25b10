package com.calralia.office.tools.service.config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed access to a user's config tree by slash-separated path. Getters return null when the value
 * is missing or of another type; the overloads with a default return that default instead.
 */
public interface UserConfigurationHelper {

    public JSONObject getJSONObject(final String configId);

    public JSONArray getJSONArray(final String configId);

    public String getString(final String configId);

    public String getString(final String configId, final String defaultValue);

    public Double getDouble(final String configId);

    public Double getDouble(final String configId, final Double defaultValue);

    public Long getLong(final String configId);

    public Long getLong(final String configId, final Long defaultValue);

    public Integer getInteger(final String configId);

    public Integer getInteger(final String configId, final Integer defaultValue);

    public Boolean getBoolean(final String configId);

    public Boolean getBoolean(final String configId, final Boolean defaultValue);

    /**
     * Each setter returns false when the parent of the path does not resolve to an object.
     */
    public boolean setValue(final String configId, final Boolean value);

    public boolean setValue(final String configId, final String value);

    public boolean setValue(final String configId, final Integer value);

    public boolean setValue(final String configId, final Long value);

    public boolean setValue(final String configId, final Double value);

    public boolean setValue(final String configId, final JSONObject value);

    public boolean setValue(final String configId, final JSONArray value);

    /**
     * Both act only in WRITE_BACK mode, where flushCache is what persists cached changes.
     */
    public boolean refreshCache();

    public boolean flushCache();

    /**
     * {@link Mode} defines the read/write behaviour
     * <p>
     * for each interaction with the JSlob service
     * <p>
     * {@link Mode#WRITE_THROUGH} means that each
     * <p>
     * change will be immediately written to the user configuration
     * <p>
     * {@link Mode#WRITE_BACK} means that changes
     * <p>
     * will be cached locally and must be flushed with a call to {@link UserConfigurationHelper#flushCache()}
     */
    public static enum Mode {
            WRITE_THROUGH, WRITE_BACK
    }

}
