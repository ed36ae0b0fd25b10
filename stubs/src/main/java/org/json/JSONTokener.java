// Stands in for the middleware host's org.json fork: parses JSON text into JSONObject/JSONArray values.
package org.json;

public class JSONTokener {

    private final String s;
    private int pos;

    public JSONTokener(String s) {
        this.s = s;
    }

    private char nextClean() {
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (!Character.isWhitespace(c)) {
                return c;
            }
        }
        return 0;
    }

    private JSONException syntaxError(String message) {
        return new JSONException(message + " at " + pos);
    }

    public Object nextValue() {
        char c = nextClean();
        switch (c) {
            // Only a double quote starts a string in this stub, unlike org.json, whose tokener
            // also reads strings in single quotes.
            case '"':
                return nextString();
            case '{':
                pos--;
                JSONObject o = new JSONObject();
                readObject(o);
                return o;
            case '[':
                pos--;
                JSONArray a = new JSONArray();
                readArray(a);
                return a;
            default:
                break;
        }
        int start = pos - 1;
        while (pos < s.length() && ",:]}/\\\"[{;=#".indexOf(s.charAt(pos)) < 0 && !Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
        String t = c == 0 ? "" : s.substring(start, pos);
        if (t.equals("true")) {
            return Boolean.TRUE;
        } else if (t.equals("false")) {
            return Boolean.FALSE;
        } else if (t.equals("null")) {
            return JSONObject.NULL;
        }
        try {
            if (t.indexOf('.') >= 0 || t.indexOf('e') >= 0 || t.indexOf('E') >= 0) {
                return Double.valueOf(t);
            }
            long l = Long.parseLong(t);
            return (l == (int) l) ? Integer.valueOf((int) l) : (Object) Long.valueOf(l);
        } catch (NumberFormatException e) {
            if (t.matches("-?\\d+")) {
                return Double.valueOf(t);
            }
            // A bare word that is not true, false, null or a number throws here, unlike org.json,
            // whose tokener returns such a word as a string.
            throw syntaxError("Unexpected value '" + t + "'");
        }
    }

    private String nextString() {
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                if (pos >= s.length()) {
                    break;
                }
                c = s.charAt(pos++);
                switch (c) {
                    case 'b': sb.append('\b'); break;
                    case 't': sb.append('\t'); break;
                    case 'n': sb.append('\n'); break;
                    case 'f': sb.append('\f'); break;
                    case 'r': sb.append('\r'); break;
                    case 'u':
                        if (pos + 4 > s.length()) {
                            throw syntaxError("Bad unicode escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException e) {
                            throw syntaxError("Bad unicode escape");
                        }
                        pos += 4;
                        break;
                    default: sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        throw syntaxError("Unterminated string");
    }

    void readObject(JSONObject o) {
        if (nextClean() != '{') {
            throw syntaxError("A JSONObject text must begin with '{'");
        }
        char c = nextClean();
        if (c == '}') {
            return;
        }
        while (true) {
            if (c != '"') {
                throw syntaxError("Expected a key");
            }
            String key = nextString();
            if (nextClean() != ':') {
                throw syntaxError("Expected a ':' after a key");
            }
            // A repeated key overwrites the earlier value in this stub, unlike org.json, whose
            // JSONObject throws a JSONException for a duplicate key while parsing.
            o.put(key, nextValue());
            c = nextClean();
            if (c == '}') {
                return;
            }
            if (c != ',') {
                throw syntaxError("Expected a ',' or '}'");
            }
            c = nextClean();
        }
    }

    void readArray(JSONArray a) {
        if (nextClean() != '[') {
            throw syntaxError("A JSONArray text must start with '['");
        }
        if (nextClean() == ']') {
            return;
        }
        pos--;
        while (true) {
            a.put(nextValue());
            char c = nextClean();
            if (c == ']') {
                return;
            }
            if (c != ',') {
                throw syntaxError("Expected a ',' or ']'");
            }
        }
    }
}
