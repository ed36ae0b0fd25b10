/*
 * Reads and writes typed values in a user's JSON configuration tree, kept in a JSlob and addressed
 * by slash-separated paths. Every getter and setter first calls initOnDemand, which loads the tree
 * once. In WRITE_BACK mode that copy becomes m_cache, and reads and writes use it until flushCache
 * stores it. In WRITE_THROUGH mode each read fetches the tree from the service, and each write
 * stores the whole tree back. getParentObject finds the object that contains a value, and
 * getAttributeNameFromPath gives its key.
 */
package com.calralia.office.tools.service.config.impl;

import com.calralia.exception.OXException;
import com.calralia.jslob.DefaultJSlob;
import com.calralia.jslob.JSlobService;
import com.calralia.office.tools.service.config.UserConfigurationHelper;
import com.calralia.session.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;

@Scope("prototype")
public class UserConfigurationHelperImpl implements UserConfigurationHelper {

    private static final Logger LOG = LoggerFactory.getLogger(UserConfigurationHelperImpl.class);

    private JSlobService m_jslobService;

    private Session m_session = null;
    private String m_id = null;
    /**
     * Becomes true once initOnDemand has tried the load with session, id and service all present,
     * even if that try failed, so a failed load is never retried.
     */
    private boolean m_bInit = false;
    /**
     * Non-null only in WRITE_BACK after a successful load; the read, write, refresh and flush
     * paths all branch on whether it is null.
     */
    private JSONObject m_cache = null;
    /**
     * A null mode from the constructor acts like WRITE_THROUGH, since the code tests only for
     * WRITE_BACK.
     */
    private UserConfigurationHelper.Mode m_mode = UserConfigurationHelper.Mode.WRITE_THROUGH;

    public UserConfigurationHelperImpl(JSlobService jslobService, final Session session, final String id, final UserConfigurationHelper.Mode mode) {
        m_jslobService = jslobService;
        m_session = session;
        m_id = id;
        m_mode = mode;
    }

    @Override
    public JSONObject getJSONObject(final String configId) {
        final Object value = getGenericValue(configId);
        // Null both for a missing path and for a value of another type; the object returned
        // belongs to the tree, so in WRITE_BACK editing it changes the cache.
        return (value instanceof JSONObject) ? (JSONObject)value : null;
    }

    @Override
    public JSONArray getJSONArray(final String configId) {
        final Object value = getGenericValue(configId);
        return (value instanceof JSONArray) ? (JSONArray)value : null;
    }

    @Override
    public String getString(String configId) {
        Object value = getGenericValue(configId);
        return (value instanceof String) ? (String)value : null;
    }

    @Override
    public String getString(String configId, String defaultValue) {
        final String value = getString(configId);
        return (null == value) ? defaultValue : value;
    }

    @Override
    public Double getDouble(String configId) {
        final Object value = getGenericValue(configId);
        // Only a real Double matches; a value held as Integer or Long, such as 3, gives null.
        return (value instanceof Double) ? (Double)value : null;
    }

    @Override
    public Double getDouble(String configId, Double defaultValue) {
        final Double value = getDouble(configId);
        return (null == value) ? defaultValue : value;
    }

    @Override
    public Long getLong(String configId) {
        final Object value = getGenericValue(configId);
        // Accepts Long or Integer and widens the value, so Integer 5 gives 5L; a Double such as
        // 5.0 gives null.
        return ((value instanceof Long) || (value instanceof Integer)) ? Long.valueOf(((Number)value).longValue()) : null;
    }

    @Override
    public Long getLong(String configId, Long defaultValue) {
        final Long value = getLong(configId);
        return (null == value) ? defaultValue : value;
    }

    @Override
    public Integer getInteger(String configId) {
        final Object value = getGenericValue(configId);
        // Only Integer matches; a value held as Long gives null even when it would fit in an int.
        return (value instanceof Integer) ? (Integer)value : null;
    }

    @Override
    public Integer getInteger(String configId, Integer defaultValue) {
        final Integer value = getInteger(configId);
        // The default covers missing and mismatched values alike: a stored String "5" with default
        // 7 returns 7.
        return (null == value) ? defaultValue : value;
    }

    @Override
    public Boolean getBoolean(String configId) {
        final Object value = getGenericValue(configId);
        return (value instanceof Boolean) ? (Boolean)value : null;
    }

    @Override
    public Boolean getBoolean(String configId, Boolean defaultValue) {
        final Boolean value = getBoolean(configId);
        return (null == value) ? defaultValue : value;
    }

    @Override
    public boolean setValue(String configId, Boolean value) {
        return setGenericValue(configId, value);
    }

    @Override
    public boolean setValue(String configId, String value) {
        return setGenericValue(configId, value);
    }

    @Override
    public boolean setValue(String configId, Integer value) {
        return setGenericValue(configId, value);
    }

    @Override
    public boolean setValue(String configId, Long value) {
        return setGenericValue(configId, value);
    }

    @Override
    public boolean setValue(String configId, Double value) {
        return setGenericValue(configId, value);
    }

    @Override
    public boolean setValue(String configId, JSONObject value) {
        return setGenericValue(configId, value);
    }

    @Override
    public boolean setValue(String configId, JSONArray value) {
        return setGenericValue(configId, value);
    }

    @Override
    public boolean refreshCache() {
        boolean result = false;

        // With no cache (WRITE_THROUGH, or before first access) nothing is reloaded and the result
        // is true; otherwise a fresh fetch replaces the cache, dropping changes not yet flushed.
        if (null != m_cache) {
            if (null != m_jslobService) {
                try {
                    m_cache = m_jslobService.get(m_id, m_session).getJsonObject();
                    result = true;
                } catch (OXException e) {
                    LOG.error("RT connection: JSONException caught while reading data from JSlobService", e);
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public boolean flushCache() {
        boolean result = false;

        // Writes only a cached tree, so in WRITE_THROUGH or before first access this returns
        // false, unlike refreshCache; the re-read then makes the cache match what the service
        // holds.
        if (null != m_cache) {
            if (null != m_jslobService) {
                try {
                    m_jslobService.set(m_id, new DefaultJSlob(m_cache), m_session);
                    m_cache = m_jslobService.get(m_id, m_session).getJsonObject();
                    result = true;
                } catch (OXException e) {
                    LOG.error("RT connection: JSONException caught while writing data to JSlobService", e);
                }
            }
        }

        return result;
    }

    private Object getGenericValue(final String configId) {

        Object value = null;

        // On first use in WRITE_BACK this fills m_cache, and readJSlobConfigTree below consults
        // m_cache.
        initOnDemand();

        if (null != configId) {
            // get the complete json config object, which is the
            // root parent for the complete config tree
            final JSONObject configTree = readJSlobConfigTree();
            // get the direct parent object of the attribute/value
            final JSONObject jsonObject = getParentObject(configId, configTree);
            // extract the attribute name from the last position of the configId
            final String attrName = getAttributeNameFromPath(configId);

            if ((null != attrName)&&(null != jsonObject)) {
                value = jsonObject.opt(attrName);
            }
        }

        return value;
    }

    /**
     * In WRITE_THROUGH, setValue("ui/theme", "dark") fetches the whole tree, sets theme inside
     * root["ui"] and stores the full tree again; in WRITE_BACK the same put changes m_cache only,
     * until flushCache.
     */
    private boolean setGenericValue(String configId, Object value) {

        initOnDemand();

        try {
            final JSONObject configTree = readJSlobConfigTree();
            final JSONObject parent = getParentObject(configId, configTree);
            final String attrName = getAttributeNameFromPath(configId);

            // Missing intermediate objects are not created: if root["ui"] is absent or is not an
            // object, the write returns false.
            if ((null == attrName) || (null == parent)) {
                return false;
            }

            // update the config with the updated key/value pair
            parent.put(attrName, value);
            // write back the complete config tree; false when the service could not store it
            return writeJSlobConfigTree(configTree);

        } catch (JSONException e) {
            LOG.error("RT connection: JSONException caught while accessing JSlobService", e);
        }

        return false;
    }

    /**
     * Walks every segment but the last. For example, "a/b/c" yields root["a"]["b"] and "c" yields
     * the root itself. Returns null if a step is missing or is not a JSONObject.
     */
    private JSONObject getParentObject(final String configId, JSONObject configTree) {

        JSONObject value = null;

        if (null != configTree) {

            int i=0;

            // Empty segments are skipped, so "/c" resolves like "c", and "a//b/c" resolves like
            // "a/b/c".
            String[] entries = configId.split("/");

            Object parent = configTree;

            // search for the parent object of the element,
            // the last element in the configId is the attribute name
            while((parent instanceof JSONObject) && (i<(entries.length - 1))) {

                final String entry = entries[i++];

                if (entry.length() > 0) {

                    // Each lookup runs on the object reached so far, which is why configTree is
                    // reassigned while descending.
                    final Object child = configTree.opt(entry);

                    if (child instanceof JSONObject) {
                        configTree = (JSONObject) child;
                        parent = configTree;
                    } else {
                        // A missing step or a non-object step ends the loop, and the check below
                        // then returns null.
                        parent = child;
                    }
                }
            }

            if ((null != parent) && (parent instanceof JSONObject)) {
                value = (JSONObject) parent;
            }
        }

        return value;
    }

    private String getAttributeNameFromPath(String configId) {
        String attributeName = null;

        if ((null != configId) && (configId.length() > 0)) {
            final int lastIndex = configId.lastIndexOf('/');
            // Takes the text after the last slash, so "a/b/c" gives "c". With no slash, or with a
            // slash as the last character, the whole id is kept: "a/" gives "a/", while
            // getParentObject resolves "a/" to the root.
            if ((lastIndex >= 0) && (lastIndex + 1 < configId.length())) {
                attributeName = configId.substring(lastIndex + 1);
            } else {
                attributeName = configId;
            }
        }

        return attributeName;
    }

    private boolean initOnDemand() {

        boolean result = false;

        // While session, id or service is null, nothing is loaded and m_bInit stays false, so this
        // check runs again on every access.
        if ((!m_bInit) && (null != m_session) && (null != m_id) && (null != m_jslobService)) {
            try {

                final JSONObject cache = m_jslobService.get(m_id, m_session).getJsonObject();

                // only the write-back mode works on a local copy of the config tree
                if (m_mode == UserConfigurationHelper.Mode.WRITE_BACK) {
                    m_cache = cache;
                }

                result = true;
            } catch (OXException e) {
                LOG.error("RT connection: Exception caught while accesing JSlobService", e);
            }

            // Set even after a failed get; in WRITE_BACK, m_cache then stays null and later
            // accesses go to the service as in WRITE_THROUGH.
            m_bInit = true;
        }

        return result;
    }

    /**
     * Gives the cached tree, or else a fresh copy from the service, or null. A null tree makes
     * getters return null and setters return false.
     */
    private JSONObject readJSlobConfigTree() {
        try {
            if (null != m_cache) {
                return m_cache;
            }
            else if (m_jslobService != null ) {
                return m_jslobService.get(m_id, m_session).getJsonObject();
            } else {
                return null;
            }
        } catch (OXException e) {
            LOG.error("RT connection: Exception caught while reading JSON config tree from JSlobService", e);
            return null;
        }
    }

    private boolean writeJSlobConfigTree(JSONObject configTree) {
        try {
            if (null != m_cache) {
                // In WRITE_BACK, configTree is m_cache itself, already changed in place by put, so
                // this assignment keeps the same reference.
                m_cache = configTree;
            } else if (m_jslobService != null) {
                m_jslobService.set(m_id, new DefaultJSlob(configTree), m_session);
            }
            return true;
        } catch (OXException e) {
            LOG.error("RT connection: Exception caught while write JSON config tree to JSlobService", e);
            return false;
        }
    }
}
