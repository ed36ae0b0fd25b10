// Stand-in for the middleware host's PropertyFilter: selects settings by name and value.
package com.calralia.config;

public interface PropertyFilter {

    boolean accept(String name, String value);
}
