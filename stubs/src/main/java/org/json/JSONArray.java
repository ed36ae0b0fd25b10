// Stands in for the middleware host's org.json fork: a JSON array.
package org.json;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSONArray implements JSONValue {

    private static final long serialVersionUID = 1L;

    private final List<Object> list = new ArrayList<>();

    public JSONArray() {
    }

    /** Each element is stored like put(Object) stores it. */
    public JSONArray(Collection<?> collection) {
        if (collection != null) {
            for (Object o : collection) {
                put(o);
            }
        }
    }

    public JSONArray(String json) {
        this(new JSONTokener(json));
    }

    public JSONArray(JSONTokener tokener) {
        tokener.readArray(this);
    }

    private Object opt(int index) {
        return (index >= 0 && index < list.size()) ? list.get(index) : null;
    }

    public Object get(int index) {
        Object v = opt(index);
        if (v == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return v;
    }

    public double getDouble(int index) {
        Number n = JSONObject.toNumber(get(index));
        if (n == null) {
            throw new JSONException("JSONArray[" + index + "] is not a number.");
        }
        return n.doubleValue();
    }

    public JSONObject getJSONObject(int index) {
        Object v = get(index);
        if (!(v instanceof JSONObject)) {
            throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
        }
        return (JSONObject) v;
    }

    public JSONObject optJSONObject(int index) {
        Object v = opt(index);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public String optString(int index) {
        Object v = opt(index);
        return JSONObject.NULL.equals(v) ? "" : v.toString();
    }

    /** Appends a value; a Map is stored as JSONObject, a Collection as JSONArray. */
    public JSONArray put(Object value) {
        list.add(JSONObject.wrap(value));
        return this;
    }

    /** Sets the value at index, padding with NULL when index is past the end. */
    public JSONArray put(int index, Object value) {
        if (index < 0) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        if (index < list.size()) {
            list.set(index, JSONObject.wrap(value));
        } else {
            while (index > list.size()) {
                list.add(JSONObject.NULL);
            }
            put(value);
        }
        return this;
    }

    public Object remove(int index) {
        Object v = opt(index);
        if (index >= 0 && index < list.size()) {
            list.remove(index);
        }
        return v;
    }

    /** A copy with nested objects as Maps, arrays as Lists and NULL as null. */
    public List<Object> asList() {
        List<Object> l = new ArrayList<>(list.size());
        for (Object o : list) {
            l.add(JSONObject.plain(o));
        }
        return l;
    }

    // --- JSONValue ---------------------------------------------------------------------------

    @Override
    public void writeTo(File file) {
        JSONObject.toFile(this, file, false);
    }

    @Override
    public void prettyPrintTo(File file) {
        JSONObject.toFile(this, file, true);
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
        list.clear();
    }

    @Override
    public int length() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public boolean isEqualTo(JSONValue other) {
        return equals(other);
    }

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public boolean isObject() {
        return false;
    }

    @Override
    public JSONObject toObject() {
        return null;
    }

    @Override
    public JSONArray toArray() {
        return this;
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
        return o instanceof JSONArray && list.equals(((JSONArray) o).list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    void write(Writer w, int indent, int pad) throws IOException {
        w.write('[');
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                w.write(',');
            }
            JSONObject.newLine(w, indent, pad + indent);
            JSONObject.writeValue(w, list.get(i), indent, pad + indent);
        }
        if (!list.isEmpty()) {
            JSONObject.newLine(w, indent, pad);
        }
        w.write(']');
    }
}
