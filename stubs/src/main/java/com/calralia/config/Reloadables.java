// Stand-in for the middleware host's Reloadables: helpers for Reloadable services.
package com.calralia.config;

public final class Reloadables {

    private Reloadables() {
    }

    public static Interests interestsForProperties(String... propertiesOfInterest) {
        return DefaultInterests.builder().propertiesOfInterest(propertiesOfInterest).build();
    }
}
