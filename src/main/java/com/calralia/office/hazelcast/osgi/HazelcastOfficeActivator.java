/*
 * Starts the office Hazelcast bundle once its five needed services are present. It finds the
 * document state, save state, resources and cleanup lock maps in the Hazelcast configuration by
 * name prefix and wraps each in a directory object. It registers those objects as OSGi services
 * and management objects, and adds a cluster membership listener that cleans up using the lock map
 * and two of the directories. The directory fields, the listener id and the stopped flag are
 * shared across calls: startBundle fills them, stop and the unavailability handler release them,
 * and the availability handler runs startBundle again when services return.
 */
package com.calralia.office.hazelcast.osgi;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.core.HazelcastInstance;
import com.calralia.exception.OXException;
import com.calralia.filemanagement.ManagedFileManagement;
import com.calralia.log.Log;
import com.calralia.management.ManagementService;
import com.calralia.office.hazelcast.access.HazelcastAccess;
import com.calralia.office.hazelcast.cleanup.CleanupMembershipListener;
import com.calralia.office.hazelcast.doc.DocSaveStateDirectory;
import com.calralia.office.hazelcast.doc.DocumentDirectory;
import com.calralia.office.hazelcast.doc.DocumentResourcesDirectory;
import com.calralia.office.hazelcast.doc.HazelcastDocSaveStateDirectory;
import com.calralia.office.hazelcast.doc.HazelcastDocumentCleanupLock;
import com.calralia.office.hazelcast.doc.HazelcastDocumentDirectory;
import com.calralia.office.hazelcast.doc.HazelcastDocumentResourcesDirectory;
import com.calralia.office.hazelcast.management.ManagementHouseKeeper;
import com.calralia.osgi.HousekeepingActivator;
import com.calralia.threadpool.ThreadPoolService;
import com.calralia.timer.TimerService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class HazelcastOfficeActivator extends HousekeepingActivator {

    private final org.apache.commons.logging.Log LOG = Log.loggerFor(HazelcastOfficeActivator.class);

    /**
     * Starts true and turns false only as the last step of startBundle, so stop does its cleanup
     * only after a start that ran to its end, and only once per such start.
     */
    private final AtomicBoolean isStopped = new AtomicBoolean(true);


    /**
     * These fields are volatile because startBundle writes them and later callbacks may run on
     * other threads.
     */
    private volatile HazelcastDocumentDirectory docStateDir;

    private volatile HazelcastDocSaveStateDirectory docSaveStateDir;

    private volatile HazelcastDocumentResourcesDirectory docResourcesDir;

    /**
     * Id returned by addMembershipListener, kept so the listener can be removed; null when none is
     * registered.
     */
    private volatile String cleanupListenerId;

    /**
     * Initializes a new {@link HazelcastOfficeActivator}.
     */
    public HazelcastOfficeActivator() {
        super();
    }

    @Override
    protected Class<?>[] getNeededServices() {
        // handleAvailability reruns startBundle only when all five of these are available.
        return new Class<?>[] { HazelcastInstance.class, ManagementService.class, TimerService.class, ThreadPoolService.class, ManagedFileManagement.class };
    }

    @Override
    protected void startBundle() throws Exception {
        LOG.debug("Starting bundle: " + this.getClass().getCanonicalName());
        // Makes this activator the lookup behind Services.getService until stop sets it back to
        // null.
        Services.setServiceLookup(this);

        // Ensure singleton HouseKeeper instance has a reference to this activator
        final ManagementHouseKeeper managementHouseKeeper = ManagementHouseKeeper.getInstance();
        managementHouseKeeper.initialize(this);

        HazelcastInstance hazelcastInstance = getService(HazelcastInstance.class);
        // Also stored in HazelcastAccess, which removeCleanupListener reads later to unregister
        // the listener.
        HazelcastAccess.setHazelcastInstance(hazelcastInstance);
        Config config = hazelcastInstance.getConfig();

        // Each required map is found by prefix. A missing one throws IllegalStateException, whose
        // cause is a BundleException of type ACTIVATOR_ERROR, before any service is registered.
        final String docStateResource_map = discoverMapName(config, "officeDocumentDirectory-");
        if (StringUtils.isEmpty(docStateResource_map)) {
            final String msg = "Distributed documents persistent state directory map couldn't be found in hazelcast configuration";
            throw new IllegalStateException(msg, new BundleException(msg, BundleException.ACTIVATOR_ERROR));
        }
        LOG.debug("Registered officeDocumentDirectory to Hazelcast");

        final String docSaveStateResource_map = discoverMapName(config, "officeDocSaveStateDirectory-");
        if (StringUtils.isEmpty(docSaveStateResource_map)) {
            final String msg = "Distributed document save state directory map couldn't be found in hazelcast configuration";
            throw new IllegalStateException(msg, new BundleException(msg, BundleException.ACTIVATOR_ERROR));
        }
        LOG.debug("Registered officeDocSaveStateDirectory to Hazelcast");

        final String docResources_map = discoverMapName(config, "officeDocumentResources-");
        if (StringUtils.isEmpty(docResources_map)) {
            final String msg = "Distributed document resources directory map couldn't be found in hazelcast configuration";
            throw new IllegalStateException(msg, new BundleException(msg, BundleException.ACTIVATOR_ERROR));
        }
        LOG.debug("Registered officeDocumentResources to Hazelcast");

        // Unlike the three maps above, this name is not checked: with no key starting with
        // "officeCleanupLock-", null is passed to the lock and to the listener.
        final String lock_map = discoverMapName(config, "officeCleanupLock-");
        // Failures here are logged and rethrown, so the bundle does not start without its
        // directories.
        try {
            docStateDir = new HazelcastDocumentDirectory(docStateResource_map);
            docSaveStateDir = new HazelcastDocSaveStateDirectory(docSaveStateResource_map);
            docResourcesDir = new HazelcastDocumentResourcesDirectory(docResources_map);
            HazelcastDocumentCleanupLock lockDir = new HazelcastDocumentCleanupLock(lock_map);

            // register directories for management data and as osgi service
            managementHouseKeeper.addManagementObject(docSaveStateDir.getManagementObject());
            registerService(DocSaveStateDirectory.class, docSaveStateDir, null);

            managementHouseKeeper.addManagementObject(docStateDir.getManagementObject());
            registerService(DocumentDirectory.class, docStateDir, null);

            managementHouseKeeper.addManagementObject(docResourcesDir.getManagementObject());
            registerService(DocumentResourcesDirectory.class, docResourcesDir, null);

            managementHouseKeeper.addManagementObject(lockDir.getManagementObject());
        } catch (Throwable e) {
            LOG.error("Failed to create/register hazelcast document directories", e);
            throw e;
        }
        // Built after the try, so it only receives directories that were created and registered;
        // it uses the same lock map name as the lock management object.
        CleanupMembershipListener cleanupListener = new CleanupMembershipListener(lock_map, docStateDir, docResourcesDir);
        // The id kept here is what removeCleanupListener later passes to removeMembershipListener.
        cleanupListenerId = hazelcastInstance.getCluster().addMembershipListener(cleanupListener);

        try {
            // A failure here is only logged, so the bundle still finishes starting without exposed
            // management objects.
            managementHouseKeeper.exposeManagementObjects();
        } catch (OXException oxe) {
            LOG.error("Failed to expose ManagementObjects", oxe);
        }

        openTrackers();
        // Set last, so a start that threw earlier leaves the flag true.
        isStopped.set(false);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // compareAndSet lets only one of several stop calls do the cleanup.
        if (isStopped.compareAndSet(false, true)) {
            LOG.debug("Stopping bundle: " + this.getClass().getCanonicalName());
            // Management objects and the cleanup listener are dropped first, then the lookup is
            // cleared, and then services and trackers are released.
            ManagementHouseKeeper.getInstance().cleanup();
            removeCleanupListener();
            Services.setServiceLookup(null);
            cleanUp();
        }
    }

    @Override
    protected void handleAvailability(final Class<?> clazz) {
        if (allAvailable()) {
            LOG.debug("HazelcastOfficeActivator regained needed service " + clazz.getSimpleName() + ". Going to start bundle.");
            try {
                // Exceptions from the restart are logged and not passed on, so the callback
                // returns normally.
                startBundle();
            } catch (Exception e) {
                LOG.error("Error while starting bundle.", e);
            }
        }
    }

    @Override
    protected void handleUnavailability(final Class<?> clazz) {
        LOG.warn("HazelcastOfficeActivator is handling unavailibility of needed service " + clazz.getSimpleName() + ". Going to stop bundle.");
        try {
            // The listener is removed after stopBundle; if stopBundle throws, the removal is
            // skipped and the error is logged.
            stopBundle();
            removeCleanupListener();
        } catch (Exception e) {
            LOG.error("Error while stopping bundle.", e);
        }
    }

    /**
     * Removes the membership listener that the last start added (a member that is shut down has
     * none left); a start after this adds it again.
     */
    private void removeCleanupListener() {
        // Reads the id and clears the field before removing, so a second call finds null and does
        // nothing.
        final String listenerId = cleanupListenerId;
        final HazelcastInstance hazelcastInstance = HazelcastAccess.optHazelcastInstance();
        cleanupListenerId = null;
        // No removal is tried when no instance is stored or its lifecycle service reports that it
        // is not running.
        if ((null != listenerId) && (null != hazelcastInstance) && hazelcastInstance.getLifecycleService().isRunning()) {
            hazelcastInstance.getCluster().removeMembershipListener(listenerId);
        }
    }

    /**
     * Returns the first map config key starting with mapPrefix, in the key set's iteration order,
     * or null when there are no map configs or none match. For example, with keys
     * "officeDocumentDirectory-x" and "other", the prefix "officeDocumentDirectory-" yields
     * "officeDocumentDirectory-x". If several keys match, which one wins depends on that order.
     */
    private String discoverMapName(Config config, String mapPrefix) {
        String mapName = null;
        Map<String, MapConfig> mapConfigs = config.getMapConfigs();
        if (null != mapConfigs && 0 < mapConfigs.size()) {
            Set<String> keys = mapConfigs.keySet();
            for (String key : keys) {
                if (key.startsWith(mapPrefix)) {
                    mapName = key;
                    break;
                }
            }
        }
        return mapName;
    }
}
