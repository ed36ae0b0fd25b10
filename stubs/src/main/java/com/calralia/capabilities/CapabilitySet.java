// Stand-in for the middleware host's CapabilitySet: the names of the capabilities a user has.
package com.calralia.capabilities;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class CapabilitySet {

    private final Set<String> capabilities;

    public CapabilitySet(Collection<String> capabilities) {
        this.capabilities = new TreeSet<>(capabilities);
    }

    public boolean contains(String capability) {
        return capabilities.contains(capability);
    }
}
