/*
 * Starts a Felix framework whose bundle cache lies in a "felix-<name>" directory beside the test
 * classes location and is cleaned on first init, then gives the framework to ClassPathBundles as
 * its system bundle; stop waits up to 10 seconds for shutdown.
 */
package com.calralia.office.tools;

import com.calralia.host.ClassPathBundles;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Constants;

/**
 * Starts an embedded Felix framework as the host stand-in does, with its storage under the build
 * directory.
 */
public final class EmbeddedFelix {

    public static Felix start(String name) throws Exception {
        // The code source location is the compiled test classes directory, so resolveSibling puts
        // the cache next to it.
        Path classes = Paths.get(EmbeddedFelix.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, classes.resolveSibling("felix-" + name).toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Felix felix = new Felix(config);
        felix.start();
        ClassPathBundles.setSystemBundle(felix);
        return felix;
    }

    public static void stop(Felix felix) throws Exception {
        felix.stop();
        felix.waitForStop(10000);
    }
}
