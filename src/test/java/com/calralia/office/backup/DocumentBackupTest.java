/*
 * Runs against one host started for the whole class and takes the backup controller and the
 * document directory from its bundle context. Each test uses its own DocRestoreID, so the tests
 * share no document. The first test takes a document through registration, its initial OSN, two
 * operation chunks, an empty chunk and a resource. It then polls until the timer has stored the
 * operations, reads everything back and removes the document. The second test points the stored
 * state at an operations stream that does not exist, then checks the reported error and that the
 * OSN is kept.
 */
package com.calralia.office.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.backup.manager.DocumentBackupController;
import com.calralia.office.backup.manager.DocumentRestoreData;
import com.calralia.office.backup.manager.impl.DocumentBackupManager;
import com.calralia.office.hazelcast.doc.DocumentDirectory;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentState;
import com.calralia.office.tools.message.MessageChunk;
import com.calralia.realtime.packet.ID;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/**
 * The document backup through the DocumentBackupController service of the running host.
 */
class DocumentBackupTest {

    @TempDir
    static Path dir;

    private static OfficeHost host;
    private static DocumentBackupController backup;
    private static DocumentDirectory documents;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(dir);
        BundleContext context = host.getBundleContext();
        backup = context.getService(context.getServiceReference(DocumentBackupController.class));
        documents = context.getService(context.getServiceReference(DocumentDirectory.class));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void documentOperationsAndResourcesAreKeptAndReadBack() throws Exception {
        DocRestoreID id = DocRestoreID.create("1", "backup", 1000L);
        assertTrue(backup.registerDocument(id, "a.docx", "application/docx", 0, "1", "document".getBytes(StandardCharsets.UTF_8)));
        assertTrue(backup.updateDocumentInitState(id, 5));
        assertTrue(backup.addOperations(id, chunk("Hello", 5), 6));
        assertTrue(backup.addOperations(id, chunk(" world", 6), 7));
        // A chunk whose message data has no actions is refused and adds no operations.
        assertFalse(backup.addOperations(id, new MessageChunk(new JSONObject(), new ID("client")), 8));
        ResourceManager images = new ResourceManager();
        // The returned id is kept to check later that the restore data's resource manager holds
        // the same resource.
        long image = images.addResource(new byte[] { 1, 2, 3 });
        assertTrue(backup.addResource(id, images.getResource(image)));

        // the operations are written by the backup's timer, every 10 s
        DocumentRestoreData data = backup.getDocumentRestoreData(id);
        // Polls every 100 ms up to 150 times, about 15 s in all, and stops as soon as the stored
        // OSN reaches 7.
        for (int i = 0; i < 150 && 7 != data.getOSN(); i++) {
            Thread.sleep(100);
            data = backup.getDocumentRestoreData(id);
        }
        assertEquals(ErrorCode.NO_ERROR, data.getErrorCode());
        assertEquals("document", new String(data.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The base OSN is the 5 given to updateDocumentInitState, and the OSN is the 7 passed with
        // the second chunk.
        assertEquals(5, data.getBaseOSN());
        assertEquals(7, data.getOSN());
        assertEquals("a.docx", data.getFileName());
        JSONArray operations = data.getOperations();
        // Two operations, because the refused chunk added none.
        assertEquals(2, operations.length());
        assertEquals(" world", operations.getJSONObject(1).getString("text"));
        assertTrue(data.getResourceManager().containsResource(image));

        assertTrue(backup.deregisterDocument(id));
        // After deregistering, the state is still in the directory but inactive, and only
        // removeDocument drops it.
        assertFalse(documents.get(id).isActive());
        backup.removeDocument(id);
        assertFalse(backup.knowsDocument(id));
    }

    @Test
    void missingOperationsStreamIsReported() throws Exception {
        DocRestoreID id = DocRestoreID.create("1", "lost", 2000L);
        backup.registerDocument(id, "b.docx", "application/docx", 0, "1", "document".getBytes(StandardCharsets.UTF_8));
        DocumentState state = documents.get(id);
        // Points the state at an operations stream that was never written, then stores the state
        // back so the backup reads it.
        state.setManagedOpsFileId("office:ops-stream:gone");
        documents.set(id, state);

        assertEquals(ErrorCode.BACKUPDOCUMENT_BASEDOCSTREAM_NOT_FOUND, backup.getDocumentRestoreData(id).getErrorCode());
        // operations that cannot be appended to the lost stream are not stored, and the state keeps its OSN
        int osn = documents.get(id).getCurrentOSN();
        // Called on the manager singleton directly rather than through the controller.
        assertFalse(DocumentBackupManager.get().storePendingOperationsToDocumentState(id, chunk("lost", 0), 1));
        assertEquals(osn, documents.get(id).getCurrentOSN());
        backup.removeDocument(id);
    }

    private static MessageChunk chunk(String text, int osn) {
        // One insertText operation at the given osn, nested as actions, then operations, inside
        // the message data.
        JSONObject operation = new JSONObject().put("name", "insertText").put("text", text).put("osn", osn).put("opl", 1);
        JSONObject actions = new JSONObject().put("actions", new JSONArray().put(new JSONObject().put("operations", new JSONArray().put(operation))));
        return new MessageChunk(actions, new ID("client"));
    }
}
