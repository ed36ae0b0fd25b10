// Stand-in for the middleware host program's bundle class loaders: the host runs every bundle from
// the class path, so FrameworkUtil.getBundle(Class) answers the system bundle of its framework.
package com.calralia.host;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class ClassPathBundles implements FrameworkUtilHelper {

    private static volatile Bundle systemBundle;

    /**
     * Called by whoever starts the framework, with its system bundle.
     */
    public static void setSystemBundle(Bundle bundle) {
        systemBundle = bundle;
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(systemBundle);
    }
}
