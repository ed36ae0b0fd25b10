// Stand-in for the middleware host's realtime ID: the address of a realtime client, kept as its string form.
package com.calralia.realtime.packet;

import java.io.Serializable;

public class ID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public ID(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ID) && id.equals(((ID) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
