/*
 * Reads and writes typed values in a per-user JSON configuration tree held by a JSlobService, each
 * addressed by a slash-separated path. Every getter and setter first runs a lazy setup step that
 * looks up the service and, in write-back mode, loads the tree into an in-memory cache. A path is
 * split into a parent object, found by walking all but the last segment, and an attribute name
 * taken from the last segment. Without a cache each read and write goes to the store; with one,
 * writes stay in memory until flushCache, and refreshCache reloads from the store.
 */
package com.calralia.office.tools.config;

import com.calralia.exception.OXException;
import com.calralia.jslob.DefaultJSlob;
import com.calralia.jslob.JSlobService;
import com.calralia.log.Log;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserConfigurationHelper {

    /**
     * WRITE_THROUGH sends each set straight to the store; WRITE_BACK keeps the tree loaded at
     * first use in m_cache and changes it there until flushCache.
     */
    public enum Mode { WRITE_THROUGH, WRITE_BACK };

    /**
     * Initializes a new instance of {@link UserConfigurationHelper}.
     */
    public UserConfigurationHelper(ServiceLookup servicesDEPRECATED, Session session, String id, Mode mode) {
        super();
        // Nothing is looked up or read here; the service and the tree are fetched on the first get
        // or set call.
        this.m_session = session;
        this.m_id = id;
        this.m_mode = mode;
    }

    public JSONObject getJSONObject(String path) {
        final Object l_obj = getGenericValue(path);
        // A missing path, a missing intermediate object or a value of another type all give null,
        // so null does not tell these cases apart.
        return (l_obj instanceof JSONObject) ? (JSONObject) l_obj : null;
    }

    public JSONArray getJSONArray(String path) {
        final Object l_obj = getGenericValue(path);
        return (l_obj instanceof JSONArray) ? (JSONArray) l_obj : null;
    }

    public String getString(String path) {
        final Object l_obj = getGenericValue(path);
        return (l_obj instanceof String) ? (String) l_obj : null;
    }

    public String getString(String path, String defaultValue) {
        final String l_value = getString(path);
        // The default replaces any null from getString, so it is also returned when the stored
        // value is not a String.
        return (null == l_value) ? defaultValue : l_value;
    }

    public Double getDouble(String path) {
        final Object l_obj = getGenericValue(path);
        // Only a stored Double is returned; a whole number stored as Integer or Long yields null
        // here.
        return (l_obj instanceof Double) ? (Double) l_obj : null;
    }

    public Double getDouble(String path, Double defaultValue) {
        final Double l_value = getDouble(path);
        return (null == l_value) ? defaultValue : l_value;
    }

    public Long getLong(String path) {
        final Object l_obj = getGenericValue(path);
        // Integer and Long both count and are widened through Number.longValue, e.g. a stored
        // Integer 42 becomes Long 42; other numeric types give null.
        return ((l_obj instanceof Long) || (l_obj instanceof Integer)) ? Long.valueOf(((Number) l_obj).longValue()) : null;
    }

    public Long getLong(String path, Long defaultValue) {
        final Long l_value = getLong(path);
        return (null == l_value) ? defaultValue : l_value;
    }

    public Integer getInteger(String path) {
        final Object l_obj = getGenericValue(path);
        // A value held as Long, even a small one, yields null here rather than being narrowed.
        return (l_obj instanceof Integer) ? (Integer) l_obj : null;
    }

    public Integer getInteger(String path, Integer defaultValue) {
        final Integer l_value = getInteger(path);
        return (null == l_value) ? defaultValue : l_value;
    }

    public Boolean getBoolean(String path) {
        final Object l_obj = getGenericValue(path);
        return (l_obj instanceof Boolean) ? (Boolean) l_obj : null;
    }

    public Boolean getBoolean(String path, Boolean defaultValue) {
        final Boolean l_value = getBoolean(path);
        return (null == l_value) ? defaultValue : l_value;
    }

    public boolean setValue(String path, Boolean value) {
        // The result is false when the service is unavailable, the parent object along the path
        // does not exist, or the write fails; intermediate objects are never created.
        return setGenericValue(path, value);
    }

    public boolean setValue(String path, String value) {
        return setGenericValue(path, value);
    }

    public boolean setValue(String path, Integer value) {
        return setGenericValue(path, value);
    }

    public boolean setValue(String path, Long value) {
        return setGenericValue(path, value);
    }

    public boolean setValue(String path, Double value) {
        return setGenericValue(path, value);
    }

    public boolean setValue(String path, JSONObject value) {
        return setGenericValue(path, value);
    }

    public boolean setValue(String path, JSONArray value) {
        return setGenericValue(path, value);
    }

    /**
     * reset the local cached data and read them again. Will have no effecd when
     * {@link #UserConfigurationHelper(ServiceLookup, Session, String, Mode)} was called with
     * {@link #Mode.WRITE_THROUGH} flag.
     *
     * @returns true when the internal cached data was refreshed with success
     */
    public boolean refreshCache() {
        boolean result = false;
        if ((null != m_cache) && (null != m_jslobService)) {
            try {
                // Reloading replaces the whole cached tree, so in write-back mode any values set
                // since the last flushCache are discarded.
                m_cache = m_jslobService.get(m_id, m_session).getJsonObject();
                result = true;
            } catch (OXException e) {
                LOG.error("RT connection: JSONException caught while reading data from JSlobService", e);
            }
        } else if (null == m_cache) {
            // Without a cache every read already goes to the store, so there is nothing to refresh
            // and the call counts as a success.
            result = true;
        }
        return result;
    }

    /**
     * @returns true when internal cached data was written with success
     */
    public boolean flushCache() {
        boolean result = false;
        // Returns false whenever there is no cache, which covers write-through mode and calls made
        // before the first get or set.
        if ((null != m_cache) && (null != m_jslobService)) {
            try {
                m_jslobService.set(m_id, new DefaultJSlob(m_cache), m_session);
                // Reading back after the write makes the cache hold what the store now has instead
                // of the local object that was sent.
                m_cache = m_jslobService.get(m_id, m_session).getJsonObject();
                result = true;
            } catch (OXException e) {
                LOG.error("RT connection: JSONException caught while writing data to JSlobService", e);
            }
        }
        return result;
    }

    // - Private --------------------------------------------------------------

    private Object getGenericValue(String path) {
        Object l_value = null;
        // Setup must come before reading the tree, since readJSlobConfigTree relies on the
        // m_jslobService and m_cache values set there.
        initOnDemand();
        if ((null != m_jslobService) && (null != path)) {
            // Parse attribute name
            final JSONObject configTree = readJSlobConfigTree();
            // For example 'a/b/c' looks up the object at a.b and then reads its 'c' member; a bare
            // 'c' reads 'c' from the root.
            final JSONObject jsonObject = getParentObject(path, configTree);
            final String attrName = getAttributeNameFromPath(path);
            if (null != attrName && null != jsonObject) {
                // get value for the last part of the path
                l_value = jsonObject.opt(attrName);
            }
        }
        return l_value;
    }

    private boolean setGenericValue(String path, Object value) {
        boolean bResult = false;
        initOnDemand();
        if (null != m_jslobService) {
            try {
                final JSONObject configTree = readJSlobConfigTree();
                final JSONObject parent = getParentObject(path, configTree);
                final String attrName = getAttributeNameFromPath(path);
                if ((null != attrName) && (null != parent)) {
                    // In write-back mode parent is part of m_cache itself, so this put changes the
                    // cache directly and the following write only keeps that tree in memory.
                    parent.put(attrName, value);
                    // A failed store write gives false.
                    bResult = writeJSlobConfigTree(configTree);
                }
            } catch (JSONException e) {
                bResult = false;
                LOG.error("RT connection: JSONException caught while accessing JSlobService", e);
            }
        }
        return bResult;
    }

    private JSONObject getParentObject(String path, JSONObject configTree) {
        JSONObject rparam = null;
        if (null != configTree) {
            int i = 0;
            final String[] entries = path.split("/");
            // Empty segments from a leading or doubled slash are skipped, so '/a//b' walks only
            // 'a' and returns the object stored under it.
            Object p = configTree;
            // traverse tree to get parent node of the value item.
            // Consider pure path as the name of the configuration item
            while((p instanceof JSONObject) && (i < entries.length - 1)) {
                final String entry = entries[i++];
                if (entry.length() > 0) {
                    // configTree is reused as the cursor, stepping one level down on each
                    // non-empty segment.
                    p = configTree.opt(entry);
                    if (p instanceof JSONObject) {
                        configTree = (JSONObject) p;
                    } else {
                        // A missing or non-object step ends the walk with null, so the caller gets
                        // no parent rather than a partial one.
                        p = null;
                    }
                }
            }
            if (null != p && p instanceof JSONObject) {
                rparam = (JSONObject) p;
            }
        }
        return rparam;
    }

    private String getAttributeNameFromPath(String path) {
        String rparam = null;
        if (null != path && path.length() > 0) {
            final int lastIndex = path.lastIndexOf('/');
            // With no slash, or a slash as the last character, the whole path is used as the name,
            // e.g. 'x' gives 'x' while 'a/b' gives 'b'.
            if (lastIndex >= 0 && lastIndex + 1 < path.length()) {
                rparam = path.substring(lastIndex + 1);
            } else {
                rparam = path;
            }
        }
        return rparam;

    }

    @SuppressWarnings("unchecked")
    private boolean initOnDemand() {
        boolean bResult = false;
        // Setup is attempted only once a session and id exist; without them each call checks again
        // and does nothing.
        if ((false == m_bInit) && (null != m_session) && (null != m_id)) {
            m_jslobService = ServiceLookupRegistry.get().getService(JSlobService.class);
            if (null != m_jslobService) {
                try {
                    final JSONObject cache = m_jslobService.get(m_id, m_session).getJsonObject();
                    // The first read is made in both modes but kept only for WRITE_BACK; in
                    // WRITE_THROUGH it just decides the return value.
                    if (m_mode == Mode.WRITE_BACK) {
                        m_cache = cache;
                    }
                    bResult = true;
                } catch (OXException e) {
                    LOG.error("RT connection: Exception caught while accesing JSlobService", e);
                }
            }
            // The flag is set even when the service is missing or the read failed, so the service
            // is not looked up again, and a failed first read in write-back mode leaves the
            // instance without a cache, reading and writing the store directly.
            m_bInit = true;
        }
        return bResult;
    }

    private JSONObject readJSlobConfigTree() {
        JSONObject result = null;
        try {
            // A present cache is always preferred, so in write-back mode reads see unflushed
            // changes and no store access happens.
            if (null != m_cache) {
                result = m_cache;
            } else {
                if (null != m_jslobService) {
                    // Without a cache every call fetches a fresh tree; a store error is logged and
                    // null is returned, which callers treat as missing data.
                    result = m_jslobService.get(m_id, m_session).getJsonObject();
                }
            }
        } catch (OXException e) {
            LOG.error("RT connection: Exception caught while reading JSON config tree from JSlobService", e);
        }
        return result;
    }

    private boolean writeJSlobConfigTree(JSONObject configTree) {
        try {
            if (null != m_cache) {
                // configTree here is the cached tree itself, so the store is not touched until
                // flushCache.
                m_cache = configTree;
            } else {
                if (null != m_jslobService) {
                    m_jslobService.set(m_id, new DefaultJSlob(configTree), m_session);
                }
            }
            return true;
        } catch (OXException e) {
            LOG.error("RT connection: Exception caught while write JSON config tree to JSlobService", e);
            return false;
        }
    }

    // - Members ----------------------------------------------------------

    private Session m_session = null;
    private String m_id = null;
    /**
     * Guards initOnDemand so the lookup and first read happen at most once per instance.
     */
    private boolean m_bInit = false;
    private JSlobService m_jslobService = null;
    /**
     * Non-null only in write-back mode after a successful first read; whether it is null is what
     * selects direct store access in the read and write helpers.
     */
    private JSONObject m_cache = null;
    private Mode m_mode = Mode.WRITE_THROUGH;

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(UserConfigurationHelper.class);
}
