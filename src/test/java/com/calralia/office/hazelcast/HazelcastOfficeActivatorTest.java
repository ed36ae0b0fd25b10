/*
 * Checks how the Hazelcast activator starts and stops inside an embedded OSGi framework, with the
 * services it looks up registered by withServices. One test runs a member built from a plain
 * Config and expects start to throw without registering a DocSaveStateDirectory. The other runs a
 * member built from host settings and counts registrations on the cluster service before start,
 * after start and after stop. Each test clears the static HazelcastAccess instance and stops the
 * framework, the file management and the member in its finally block, so a failed assertion leaves
 * nothing running for later tests.
 */
package com.calralia.office.hazelcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.filemanagement.ManagedFileManagement;
import com.calralia.host.HostConfigurationService;
import com.calralia.host.HostHazelcast;
import com.calralia.host.HostManagedFileManagement;
import com.calralia.host.HostManagementService;
import com.calralia.host.HostTimerService;
import com.calralia.host.TestHost;
import com.calralia.management.ManagementService;
import com.calralia.office.hazelcast.access.HazelcastAccess;
import com.calralia.office.hazelcast.doc.DocSaveStateDirectory;
import com.calralia.office.hazelcast.osgi.HazelcastOfficeActivator;
import com.calralia.office.tools.EmbeddedFelix;
import com.calralia.threadpool.ThreadPoolService;
import com.calralia.timer.TimerService;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.instance.HazelcastInstanceProxy;
import com.hazelcast.internal.cluster.impl.ClusterServiceImpl;
import com.hazelcast.spi.EventService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

class HazelcastOfficeActivatorTest {

    @Test
    void memberWithoutTheDirectoryMapsIsRefused(@TempDir Path dir) throws Exception {
        // The free port also makes the group name unique, so this member can't join a cluster from
        // another run on the same machine.
        int port = TestHost.freePort();
        Config config = new Config();
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.getGroupConfig().setName("bare-" + port);
        config.getNetworkConfig().setPort(port).setPortAutoIncrement(false).getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        // Built from a fresh Config, this member has none of the configuration whose absence the
        // start error message reports.
        HazelcastInstance bare = Hazelcast.newHazelcastInstance(config);
        HostManagedFileManagement files = new HostManagedFileManagement(dir, 60000);
        Felix felix = EmbeddedFelix.start("hazelcast");
        try {
            BundleContext context = withServices(felix, bare, files);
            // Start has to fail before it registers anything, and the null service reference below
            // checks that no DocSaveStateDirectory was left behind.
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> new HazelcastOfficeActivator().start(context));
            assertTrue(e.getMessage().contains("couldn't be found in hazelcast configuration"));
            assertNull(context.getServiceReference(DocSaveStateDirectory.class));
        } finally {
            // The shared static instance is reset to null so that later tests don't see this
            // member.
            HazelcastAccess.setHazelcastInstance(null);
            EmbeddedFelix.stop(felix);
            files.stop();
            // The member is shut down last, after the framework and the file management that were
            // given it.
            bare.shutdown();
        }
    }

    @Test
    void stoppedActivatorLeavesNoMembershipListener(@TempDir Path dir) throws Exception {
        int port = TestHost.freePort();
        // The settings put group and port on the free port and name the member itself as the only
        // cluster member, so it forms a one-member cluster.
        Path settings = Files.writeString(dir.resolve("member.properties"), "host.hazelcast.group=listener-" + port + "\nhost.hazelcast.port=" + port
            + "\nhost.hazelcast.members=127.0.0.1:" + port + "\n");
        HazelcastInstance member = HostHazelcast.start(new HostConfigurationService(settings));
        // The event service is reached through the proxy's underlying node, which lets the
        // registrations be counted directly.
        EventService events = ((HazelcastInstanceProxy) member).getOriginal().node.getNodeEngine().getEventService();
        HostManagedFileManagement files = new HostManagedFileManagement(dir, 60000);
        Felix felix = EmbeddedFelix.start("hazelcast");
        try {
            BundleContext context = withServices(felix, member, files);
            // The baseline is taken before start because the member may already hold registrations
            // on this topic.
            int listeners = events.getRegistrations(ClusterServiceImpl.SERVICE_NAME, ClusterServiceImpl.SERVICE_NAME).size();
            HazelcastOfficeActivator activator = new HazelcastOfficeActivator();
            activator.start(context);
            // Start has to add exactly one registration and stop has to remove it: a baseline of 2
            // becomes 3 after start and 2 again after stop.
            assertEquals(listeners + 1, events.getRegistrations(ClusterServiceImpl.SERVICE_NAME, ClusterServiceImpl.SERVICE_NAME).size());
            activator.stop(context);
            assertEquals(listeners, events.getRegistrations(ClusterServiceImpl.SERVICE_NAME, ClusterServiceImpl.SERVICE_NAME).size());
        } finally {
            HazelcastAccess.setHazelcastInstance(null);
            EmbeddedFelix.stop(felix);
            files.stop();
            member.shutdown();
        }
    }

    /**
     * The framework's context with the services the activator needs.
     */
    private static BundleContext withServices(Felix felix, HazelcastInstance member, HostManagedFileManagement files) {
        // The framework's own bundle context is used, so services registered here are found by the
        // activator through the same context.
        BundleContext context = felix.getBundleContext();
        context.registerService(HazelcastInstance.class, member, null);
        context.registerService(ManagementService.class, new HostManagementService(), null);
        context.registerService(TimerService.class, new HostTimerService(), null);
        // An anonymous class with no overrides compiles only because the interface declares no
        // abstract methods.
        context.registerService(ThreadPoolService.class, new ThreadPoolService() {}, null);
        context.registerService(ManagedFileManagement.class, files, null);
        return context;
    }
}
