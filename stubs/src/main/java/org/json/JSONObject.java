// Stands in for the middleware host's org.json fork: an insertion-ordered JSON object.
package org.json;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class JSONObject implements JSONValue {

    private static final long serialVersionUID = 1L;

    private static final class Null implements java.io.Serializable {
        private static final long serialVersionUID = 1L;

        private Object readResolve() {
            return NULL;
        }

        @Override
        public boolean equals(Object o) {
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    }

    /** The JSON null value. */
    public static final Object NULL = new Null();

    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    public JSONObject(String json) {
        parseJSONString(json);
    }

    public void parseJSONString(String json) {
        new JSONTokener(json).readObject(this);
    }

    public Object get(String key) {
        Object v = map.get(key);
        if (v == null) {
            throw new JSONException("JSONObject[\"" + key + "\"] not found.");
        }
        return v;
    }

    public Object opt(String key) {
        return map.get(key);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public boolean hasAndNotNull(String key) {
        return !NULL.equals(map.get(key));
    }

    public boolean getBoolean(String key) {
        Boolean b = toBoolean(get(key));
        if (b == null) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a Boolean.");
        }
        return b.booleanValue();
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        Boolean b = toBoolean(map.get(key));
        return b == null ? defaultValue : b.booleanValue();
    }

    public int getInt(String key) {
        return getNumber(key).intValue();
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int defaultValue) {
        Number n = toNumber(map.get(key));
        return n == null ? defaultValue : n.intValue();
    }

    public long optLong(String key, long defaultValue) {
        Number n = toNumber(map.get(key));
        return n == null ? defaultValue : n.longValue();
    }

    private Number getNumber(String key) {
        Number n = toNumber(get(key));
        if (n == null) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a number.");
        }
        return n;
    }

    public String getString(String key) {
        return get(key).toString();
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        Object v = map.get(key);
        return NULL.equals(v) ? defaultValue : v.toString();
    }

    public JSONArray getJSONArray(String key) {
        Object v = get(key);
        if (!(v instanceof JSONArray)) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a JSONArray.");
        }
        return (JSONArray) v;
    }

    public JSONObject getJSONObject(String key) {
        Object v = get(key);
        if (!(v instanceof JSONObject)) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a JSONObject.");
        }
        return (JSONObject) v;
    }

    public JSONArray optJSONArray(String key) {
        Object v = map.get(key);
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    public JSONObject optJSONObject(String key) {
        Object v = map.get(key);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    /** Puts a value; a Map is stored as JSONObject, a Collection as JSONArray, null removes the key. */
    public JSONObject put(String key, Object value) {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            map.remove(key);
        } else {
            // This stub stores a NaN or infinite Double or Float as given, so it fails only when
            // written (see writeValue), unlike org.json, whose put throws at once for such a
            // value.
            map.put(key, wrap(value));
        }
        return this;
    }

    public JSONObject put(String key, boolean value) {
        return put(key, Boolean.valueOf(value));
    }

    public JSONObject put(String key, int value) {
        return put(key, Integer.valueOf(value));
    }

    public JSONObject put(String key, long value) {
        return put(key, Long.valueOf(value));
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    /** A copy with nested objects as Maps, arrays as Lists and NULL as null. */
    public Map<String, Object> asMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            m.put(e.getKey(), plain(e.getValue()));
        }
        return m;
    }

    // --- JSONValue ---------------------------------------------------------------------------

    @Override
    public void writeTo(File file) {
        toFile(this, file, false);
    }

    @Override
    public void prettyPrintTo(File file) {
        toFile(this, file, true);
    }

    @Override
    public Writer write(Writer writer) {
        return write(writer, false);
    }

    @Override
    public Writer write(Writer writer, boolean pretty) {
        try {
            write(writer, pretty ? 2 : 0, 0);
            return writer;
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public void reset() {
        map.clear();
    }

    @Override
    public int length() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean isEqualTo(JSONValue other) {
        return equals(other);
    }

    @Override
    public boolean isArray() {
        return false;
    }

    @Override
    public boolean isObject() {
        return true;
    }

    @Override
    public JSONObject toObject() {
        return this;
    }

    @Override
    public JSONArray toArray() {
        return null;
    }

    @Override
    public String toString(int indentFactor, int padding) {
        StringWriter w = new StringWriter();
        try {
            write(w, indentFactor, padding);
        } catch (IOException e) {
            throw new JSONException(e);
        }
        return w.toString();
    }

    @Override
    public String toString() {
        return toString(0, 0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JSONObject && map.equals(((JSONObject) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    void write(Writer w, int indent, int pad) throws IOException {
        w.write('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!first) {
                w.write(',');
            }
            first = false;
            newLine(w, indent, pad + indent);
            quote(e.getKey(), w);
            w.write(indent > 0 ? ": " : ":");
            writeValue(w, e.getValue(), indent, pad + indent);
        }
        if (!first) {
            newLine(w, indent, pad);
        }
        w.write('}');
    }

    // --- helpers shared with JSONArray -------------------------------------------------------

    static Object wrap(Object value) {
        if (value instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                o.put(String.valueOf(e.getKey()), e.getValue());
            }
            return o;
        }
        return value instanceof Collection ? new JSONArray((Collection<?>) value) : value;
    }

    static Object plain(Object v) {
        if (v instanceof JSONObject) {
            return ((JSONObject) v).asMap();
        } else if (v instanceof JSONArray) {
            return ((JSONArray) v).asList();
        }
        return NULL.equals(v) ? null : v;
    }

    static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if ("true".equalsIgnoreCase(String.valueOf(v))) {
            return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(String.valueOf(v))) {
            return Boolean.FALSE;
        }
        return null;
    }

    static Number toNumber(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof String) {
            try {
                return new BigDecimal((String) v);
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return null;
    }

    static void toFile(JSONValue v, File file, boolean pretty) {
        try (Writer w = Files.newBufferedWriter(file.toPath())) {
            v.write(w, pretty);
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    static void newLine(Writer w, int indent, int pad) throws IOException {
        if (indent > 0) {
            w.write('\n');
            for (int i = 0; i < pad; i++) {
                w.write(' ');
            }
        }
    }

    static void writeValue(Writer w, Object v, int indent, int pad) throws IOException {
        if (NULL.equals(v)) {
            w.write("null");
        } else if (v instanceof JSONObject) {
            ((JSONObject) v).write(w, indent, pad);
        } else if (v instanceof JSONArray) {
            ((JSONArray) v).write(w, indent, pad);
        } else if (v instanceof Boolean) {
            w.write(v.toString());
        } else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new JSONException("JSON does not allow non-finite numbers.");
            }
            // Numbers are written with Java's toString here, so the Double 2.0 is written as 2.0,
            // unlike org.json, which writes numbers through numberToString and so drops the
            // trailing zeros and point, giving 2.
            w.write(v.toString());
        } else {
            quote(v.toString(), w);
        }
    }

    static void quote(String s, Writer w) throws IOException {
        w.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': w.write("\\\""); break;
                case '\\': w.write("\\\\"); break;
                case '\b': w.write("\\b"); break;
                case '\t': w.write("\\t"); break;
                case '\n': w.write("\\n"); break;
                case '\f': w.write("\\f"); break;
                case '\r': w.write("\\r"); break;
                default:
                    if (c < ' ' || c == '\u2028' || c == '\u2029') {
                        w.write(String.format("\\u%04x", (int) c));
                    } else {
                        w.write(c);
                    }
            }
        }
        w.write('"');
    }
}
