/*
 * Checks the document directory services of a TestHost started once for the class, which store
 * their entries in the host's Hazelcast member. Tests write and read document states, resource
 * sets and save-state flags, then read JMX MBean attributes that show the maps as string maps. One
 * test starts a second member and checks that, once it leaves, the host removes that member's
 * entries and records a cleanup lock. All tests share the host and its maps, so each removes what
 * it added.
 */
package com.calralia.office.hazelcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.host.HostConfigurationService;
import com.calralia.host.HostHazelcast;
import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.hazelcast.cleanup.CleanupMembershipListener;
import com.calralia.office.hazelcast.doc.DocSaveStateDirectory;
import com.calralia.office.hazelcast.doc.DocumentDirectory;
import com.calralia.office.hazelcast.doc.DocumentResourcesDirectory;
import com.calralia.office.hazelcast.doc.HazelcastDocumentDirectory;
import com.calralia.office.hazelcast.doc.HazelcastDocumentResourcesDirectory;
import com.calralia.office.hazelcast.serialization.document.PortableCleanupStatus;
import com.calralia.office.rt2.hazelcast.RT2NodeHealthState;
import com.calralia.office.rt2.hazelcast.serialization.PortableNodeHealthState;
import com.calralia.office.rt2.hazelcast.serialization.PortableSafeDecrementFunctor;
import com.calralia.office.tools.directory.DocResourceID;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocSaveState;
import com.calralia.office.tools.directory.DocumentResources;
import com.calralia.office.tools.directory.DocumentState;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.core.MembershipEvent;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/**
 * The document directories, the cleanup of a departed member and the JMX views, on the host's Hazelcast member.
 */
class HazelcastDirectoriesTest {

    /**
     * It is static so one directory outlives every test and can be used in the BeforeAll method.
     */
    @TempDir
    static Path dir;

    private static OfficeHost host;
    private static DocumentDirectory documents;
    private static DocumentResourcesDirectory resources;
    private static DocSaveStateDirectory saveStates;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(dir);
        documents = service(DocumentDirectory.class);
        resources = service(DocumentResourcesDirectory.class);
        saveStates = service(DocSaveStateDirectory.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Resolves a service the host has registered in its OSGi bundle context.
     */
    private static <T> T service(Class<T> clazz) {
        BundleContext context = host.getBundleContext();
        return context.getService(context.getServiceReference(clazz));
    }

    @Test
    void saveStateFlagIsSetAndCleared() throws Exception {
        DocResourceID doc = DocResourceID.createDocResourceID("1", "save");
        // A key that was never set reads as null.
        assertNull(saveStates.get(doc));
        saveStates.set(doc, new DocSaveState(doc, true));
        DocSaveState state = saveStates.get(doc);
        assertTrue(state.getSaveInProgress());
        assertEquals(doc, state.getResourceId());

        state.setSaveInProgress(false);
        // Changing the read copy does not change the map until it is set again.
        saveStates.set(doc, state);
        assertFalse(saveStates.get(doc).getSaveInProgress());
        // remove returns the entry it took out, which still holds the cleared flag.
        assertFalse(saveStates.remove(doc).getSaveInProgress());
        assertNull(saveStates.get(doc));
    }

    @Test
    void portablesRoundTripThroughTheMember() throws Exception {
        DocRestoreID id = DocRestoreID.create("1", "round", 42L);
        DocumentState state = new DocumentState(id, "owner", true, 7L, "a.docx", "mime", "doc-file", "ops-file", 3, "1", 5, "2");
        documents.set(id, state);
        DocumentState read = documents.get(id);
        assertEquals(id, read.getRestoreId());
        // Comparing two lists checks all eleven fields after the round trip through the member in
        // one assertion.
        assertEquals(Arrays.asList("owner", true, 7L, "a.docx", "mime", "doc-file", "ops-file", 3, "1", 5, "2"),
            Arrays.asList(read.getUniqueInstanceId(), read.isActive(), read.getTimeStamp(), read.getFileName(), read.getMimeType(),
                read.getManagedDocFileId(), read.getManagedOpsFileId(), read.getBaseOSN(), read.getBaseVersion(), read.getCurrentOSN(), read.getCurrentVersion()));

        DocRestoreID other = DocRestoreID.create("1", "unknown", 1L);
        // The batch read leaves out keys that are not found instead of mapping them to null.
        Map<DocRestoreID, DocumentState> batch = documents.get(Arrays.asList(id, other));
        assertEquals(Set.of(id), batch.keySet());

        resources.set(id, new DocumentResources(id, "owner", 8L, Set.of("img-1", "img-2")));
        DocumentResources readResources = resources.get(id);
        assertEquals(Set.of("img-1", "img-2"), readResources.getResources());
        assertEquals(id, readResources.getRestoreId());
        // setIfAbsent keeps what is there
        resources.setIfAbsent(id, new DocumentResources(id, "owner", 9L, Set.of()));
        assertEquals(8L, resources.get(id).getTimeStamp());

        // The batch remove returns only the entries that were present.
        assertEquals(Set.of(id), documents.remove(Arrays.asList(id, other)).keySet());
        assertNotNull(resources.remove(id));

        // the counter function never goes below zero
        IAtomicLong counter = host.getHazelcastInstance().getAtomicLong("test-counter");
        // Starting from 1, the first decrement gives 0, and the second leaves 0 instead of -1.
        counter.set(1);
        assertEquals(0L, counter.alterAndGet(new PortableSafeDecrementFunctor()));
        assertEquals(0L, counter.alterAndGet(new PortableSafeDecrementFunctor()));
    }

    @Test
    void jmxViewsListTheMaps() throws Exception {
        DocRestoreID id = DocRestoreID.create("1", "jmx", 3L);
        DocResourceID doc = DocResourceID.createDocResourceID("1", "jmx");
        documents.set(id, new DocumentState(id, "owner", 0, "1"));
        resources.set(id, new DocumentResources(id, "owner", 3L, Set.of("img-jmx")));
        saveStates.set(doc, new DocSaveState(doc, true));
        HazelcastInstance hazelcast = host.getHazelcastInstance();
        // The cleanup lock, document-to-node and node-health maps are used by name, and each name
        // ends in -1.
        hazelcast.getMap("officeCleanupLock-1").put("gone", new PortableCleanupStatus("cleaner", 4L));
        hazelcast.getMap("rt2DocOnNodeMap-1").put("doc-uuid", "node-uuid");
        hazelcast.getMap("rt2NodeHealthMap-1").put("node-uuid", new PortableNodeHealthState(new RT2NodeHealthState("node-uuid", "node", "up", "full", null)));
        try {
            // Each view is keyed by the id's string form, and each value is the entry's string
            // form, which is checked for one field.
            assertTrue(view("com.calralia.office:name=HazelcastDocumentDirectory", "DocStateMapping").get(id.toString()).contains("uuid=owner"));
            assertTrue(view("com.calralia.office:name=HazelcastDocumentResourcesDirectory", "DocResourcesMapping").get(id.toString()).contains("img-jmx"));
            assertTrue(view("com.calralia.office:name=HazelcastDocSaveStateDirectory", "DocSaveStateMapping").get(doc.toString()).contains("state=true"));
            assertTrue(view("com.calralia.office:name=HazelcastDocumentCleanupLock", "CleanupLockMapping").get("gone").contains("cleaner"));
            assertEquals(Map.of("doc-uuid", "node-uuid"), view("com.calralia.office.rt2:name=DocOnNodeMap", "DocNodeMapping"));
            // Size counts the one entry put into rt2DocOnNodeMap-1 above.
            assertEquals(1L, ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("com.calralia.office.rt2:name=DocOnNodeMap"), "Size"));
            assertTrue(view("com.calralia.office.rt2:name=NodeHealthMap", "HealthMapping").get("node-uuid").contains("name=node, state=up"));
        } finally {
            documents.remove(id);
            resources.remove(id);
            saveStates.remove(doc);
            hazelcast.getMap("officeCleanupLock-1").remove("gone");
            hazelcast.getMap("rt2DocOnNodeMap-1").clear();
            hazelcast.getMap("rt2NodeHealthMap-1").clear();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> view(String name, String attribute) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The cast is unchecked, so an attribute of another type fails only where the map is used.
        return (Map<String, String>) server.getAttribute(new ObjectName(name), attribute);
    }

    @Test
    void departedMembersDocumentsAreDroppedOnce() throws Exception {
        HazelcastInstance hazelcast = host.getHazelcastInstance();
        int hostPort = hazelcast.getCluster().getLocalMember().getAddress().getPort();
        int port = TestHost.freePort();
        // The second member joins the host's group on its own free port and uses the host member's
        // address as its seed.
        Path settings = Files.writeString(dir.resolve("member2.properties"), "host.hazelcast.group=" + hazelcast.getConfig().getGroupConfig().getName()
            + "\nhost.hazelcast.port=" + port + "\nhost.hazelcast.members=127.0.0.1:" + hostPort + "\n");
        HazelcastInstance second = HostHazelcast.start(new HostConfigurationService(settings));
        Member departed = second.getCluster().getLocalMember();
        String hostUuid = hazelcast.getCluster().getLocalMember().getUuid();

        DocRestoreID gone = DocRestoreID.create("1", "gone", 1L);
        DocRestoreID kept = DocRestoreID.create("1", "kept", 2L);
        // gone belongs to the second member's uuid and kept to the host's uuid, so only gone
        // should be cleaned up.
        documents.set(gone, new DocumentState(gone, departed.getUuid(), 0, "1"));
        documents.set(kept, new DocumentState(kept, hostUuid, 0, "1"));
        resources.set(gone, new DocumentResources(gone, departed.getUuid(), 1L, Set.of("img-gone")));
        resources.set(kept, new DocumentResources(kept, hostUuid, 2L, Set.of("img-kept")));
        // Shutting down the second member makes the host see it removed, which starts the cleanup.
        second.shutdown();

        IMap<String, PortableCleanupStatus> locks = hazelcast.getMap("officeCleanupLock-1");
        // Cleanup runs asynchronously, so this polls up to 100 times, 100 ms apart (about 10 s),
        // until both gone entries are removed and a lock exists for the departed uuid.
        for (int i = 0; i < 100 && (null != documents.get(gone) || null != resources.get(gone) || !locks.containsKey(departed.getUuid())); i++) {
            Thread.sleep(100);
        }
        assertNull(documents.get(gone));
        assertNull(resources.get(gone));
        assertNotNull(documents.get(kept));
        assertNotNull(resources.get(kept));
        // The lock names the host as the member that did the cleanup.
        assertTrue(locks.get(departed.getUuid()).toString().contains("cleanupUuid=" + hostUuid));

        // another survivor finds the lock taken and leaves the entries alone
        documents.set(gone, new DocumentState(gone, departed.getUuid(), 0, "1"));
        // A listener called directly with the same removal finds the departed uuid already locked,
        // so it leaves the re-added entry in place.
        new CleanupMembershipListener("officeCleanupLock-1", (HazelcastDocumentDirectory) documents, (HazelcastDocumentResourcesDirectory) resources)
            .memberRemoved(new MembershipEvent(hazelcast.getCluster(), departed, MembershipEvent.MEMBER_REMOVED, hazelcast.getCluster().getMembers()));
        assertNotNull(documents.get(gone));
        // Removes the test's remaining entries from the shared maps.
        documents.remove(Arrays.asList(gone, kept));
        resources.remove(kept);
    }
}
