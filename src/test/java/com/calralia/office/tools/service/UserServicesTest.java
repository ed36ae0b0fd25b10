/*
 * Exercises three per-session services of the office tools bundle: user configuration, recent file
 * lists and storage helpers. Each is reached through a factory fetched from one test host that all
 * tests share. The host is started once, with bob and guest declared, and sessions come from
 * logging in. Each test then builds helpers from a factory for a session. The guest user's writes
 * are refused, and guest reads give defaults or empty lists. Because the host is not restarted
 * between tests, values one test stores for a user stay there for the tests that run later.
 */
package com.calralia.office.tools.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.host.HostSessiondService;
import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.recentfilelist.RecentFileListManager;
import com.calralia.office.recentfilelist.RecentFileListManagerFactory;
import com.calralia.office.tools.doc.ApplicationType;
import com.calralia.office.tools.service.config.UserConfigurationFactory;
import com.calralia.office.tools.service.config.UserConfigurationHelper;
import com.calralia.office.tools.service.config.UserConfigurationHelper.Mode;
import com.calralia.office.tools.service.storage.StorageHelperService;
import com.calralia.office.tools.service.storage.StorageHelperServiceFactory;
import com.calralia.session.Session;
import com.calralia.sessiond.SessiondService;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

class UserServicesTest {


    private static OfficeHost host;
    private static HostSessiondService sessions;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Guest gets only a password, while bob also gets an id and a context.
        host = TestHost.start(dir, "host.user.bob.password=bob", "host.user.bob.id=4", "host.user.bob.context=1", "host.user.guest.password=guest");
        sessions = (HostSessiondService) service(SessiondService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Looks up a service by its type through the host's bundle context, fetching the reference
     * anew on each call.
     */
    private static <T> T service(Class<T> clazz) {
        BundleContext context = host.getBundleContext();
        return context.getService(context.getServiceReference(clazz));
    }

    @Test
    void userConfigurationByPath() {
        UserConfigurationFactory factory = service(UserConfigurationFactory.class);
        Session anna = sessions.login("anna", "anna");
        Session bob = sessions.login("bob", "bob");
        UserConfigurationHelper annaConf = factory.create(anna, "io.ox/office", Mode.WRITE_THROUGH);
        // "module" has to be created as an object before "module/level" can be written.
        assertTrue(annaConf.setValue("module", new JSONObject()) && annaConf.setValue("module/level", 5));
        UserConfigurationHelper bobCache = factory.create(bob, "io.ox/office", Mode.WRITE_BACK);
        UserConfigurationHelper bobConf = factory.create(bob, "io.ox/office", Mode.WRITE_THROUGH);
        // The Long goes into the write-back helper's cache, so the write-through helper reads null
        // until flushCache.
        assertTrue(bobCache.setValue("level", 7L));
        assertNull(bobConf.getLong("level"));
        assertTrue(bobCache.flushCache());
        assertEquals(7L, bobConf.getLong("level"));
        // Bob reads the path anna wrote and gets null, because each user's values are separate.
        assertNull(bobConf.getInteger("module/level"));
        // A new write-back helper, with nothing cached yet, still reads the value that anna's
        // write-through helper stored.
        assertEquals(5, factory.create(anna, "io.ox/office", Mode.WRITE_BACK).getInteger("module/level"));

        // a missing step ends the walk, though "module/level" exists at the root
        assertNull(annaConf.getInteger("nosuch/module/level"));
        // The write fails instead of falling back to the root's "module".
        assertFalse(annaConf.setValue("nosuch/module/level", 1));
        assertEquals(5, annaConf.getInteger("module/level"));

        UserConfigurationHelper guest = factory.create(sessions.login("guest", "guest"), "io.ox/office", Mode.WRITE_BACK);
        // Guest's write is refused, and the getter that takes a default returns that default, 0.
        assertFalse(guest.setValue("level", 1));
        assertEquals(0, guest.getInteger("level", 0));
    }

    @Test
    void recentFileList() {
        RecentFileListManagerFactory factory = service(RecentFileListManagerFactory.class);
        Session anna = sessions.login("anna", "anna");
        RecentFileListManager manager = factory.create(anna);
        // The manager's add, remove and update calls change this list in place, and
        // writeRecentFileList stores it.
        List<JSONObject> files = manager.readRecentFileList(ApplicationType.APP_TEXT);
        assertTrue(files.isEmpty());
        // Adds 22 files, f0 to f21, dated 0 to 21 ms. The later expectations imply that at most 20
        // entries are kept, newest first, so f0 and f1 are dropped here.
        for (int i = 0; i < 22; i++) {
            manager.addCurrentFile(files, manager.createFileDescriptor(i + ".docx", "10").put("id", "f" + i), new Date(i));
        }
        // f1 has already been pushed out, so nothing is removed.
        assertFalse(manager.removeFileFromList(files, new JSONObject().put("id", "f1")));
        // f20 is found through a descriptor that carries only the name 20.docx and folder 10, with
        // no id, which leaves 19 entries.
        assertTrue(manager.removeFileFromList(files, manager.createFileDescriptor("20.docx", "10")));
        // f21 gets a new name and the date 99 ms, and it stays first in the list read back.
        manager.updateFile(files, "f21", new JSONObject().put("id", "f21").put("filename", "new.docx"), new Date(99));
        // Both the write and the flush have to succeed before a new manager reads the list back.
        assertTrue(manager.writeRecentFileList(ApplicationType.APP_TEXT, files) && manager.flush());

        List<JSONObject> read = factory.create(anna).readRecentFileList(ApplicationType.APP_TEXT);
        assertEquals(19, read.size());
        assertEquals("new.docx", read.get(0).getString("filename"));
        // The date is read back as epoch milliseconds under last_modified.
        assertEquals(99, read.get(0).optLong("last_modified", 0));
        // The oldest entry kept is f2, at index 18, the last of the 19.
        assertEquals("f2", read.get(18).getString("id"));

        UserConfigurationHelper conf = service(UserConfigurationFactory.class).create(anna, "io.ox/office", Mode.WRITE_THROUGH);
        // Stores an old-style list as a JSON string under "presentation/recents", which the
        // migration below then turns into the presentation list.
        assertTrue(conf.setValue("presentation", new JSONObject()) && conf.setValue("presentation/recents", "[{\"id\":\"p1\"}]"));
        manager = factory.create(anna);
        assertTrue(manager.migrateOldRecentFileList(ApplicationType.APP_PRESENTATION));
        assertEquals("p1", manager.readRecentFileList(ApplicationType.APP_PRESENTATION).get(0).getString("id"));

        RecentFileListManager guest = factory.create(sessions.login("guest", "guest"));
        // Guest cannot store a list, and it reads back an empty one.
        assertFalse(guest.writeRecentFileList(ApplicationType.APP_TEXT, files));
        assertTrue(guest.readRecentFileList(ApplicationType.APP_TEXT).isEmpty());
    }

    @Test
    void storageCapabilities() {
        StorageHelperServiceFactory factory = service(StorageHelperServiceFactory.class);
        Session bob = sessions.login("bob", "bob");
        // A plain folder id "10" gives a helper that reports efficient retrieval but neither file
        // versions nor persistent ids.
        StorageHelperService folder = factory.create(bob, "10");
        assertTrue(folder.supportsEfficientRetrieval());
        assertFalse(folder.supportsFileVersions() || folder.supportsPersistentIDs());

        UserConfigurationHelper conf = service(UserConfigurationFactory.class).create(bob, "io.ox/office", Mode.WRITE_THROUGH);
        // Setting "module/storageFileVersions" to true for bob turns on file-version support for
        // helpers created after the write.
        assertTrue(conf.setValue("module", new JSONObject()) && conf.setValue("module/storageFileVersions", true));
        assertTrue(factory.create(bob, "10").supportsFileVersions());

        // An id with another storage prefix reports neither capability.
        StorageHelperService unknown = factory.create(bob, "com.calralia.other://drive/10");
        assertFalse(unknown.supportsEfficientRetrieval() || unknown.supportsFileVersions());
        assertFalse(factory.create(sessions.login("guest", "guest"), "10").supportsEfficientRetrieval());
        // A null session gives a helper that reports no support instead of throwing.
        assertFalse(factory.create(null, "10").supportsEfficientRetrieval());
    }
}
