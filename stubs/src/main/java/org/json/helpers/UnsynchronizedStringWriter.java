// Stands in for the middleware host's org.json fork: a string writer backed by an unsynchronized StringBuilder.
package org.json.helpers;

import java.io.Writer;

public class UnsynchronizedStringWriter extends Writer {

    private final StringBuilder buf = new StringBuilder();

    @Override
    public void write(char[] cbuf, int off, int len) {
        buf.append(cbuf, off, len);
    }

    @Override
    public void write(int c) {
        buf.append((char) c);
    }

    @Override
    public void write(String str, int off, int len) {
        buf.append(str, off, off + len);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return buf.toString();
    }
}
