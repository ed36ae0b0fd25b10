// Stand-in for the middleware host's DefaultInterests: Interests built from setting names (with '*' wildcards).
package com.calralia.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultInterests implements Interests {

    private final String[] properties;

    private DefaultInterests(String[] properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String[] getPropertiesOfInterest() {
        return properties.clone();
    }

    public static class Builder {

        private final List<String> properties = new ArrayList<>();

        public Builder propertiesOfInterest(String... names) {
            Collections.addAll(properties, names);
            return this;
        }

        public Interests build() {
            return new DefaultInterests(properties.toArray(new String[0]));
        }
    }
}
