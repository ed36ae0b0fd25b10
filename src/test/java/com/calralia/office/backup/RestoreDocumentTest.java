/*
 * Starts one host for the class and signs anna in over HTTP. Her Session is then fetched from the
 * SessiondService by the returned id, and a Stored.docx with operations a and b is written to
 * folder 3 of the file store. Each test calls saveAsWithBackupDocumentAndOperations with the
 * session, a source file id, a DocRestoreID string, the target folder, a target name and the
 * client operations. It then checks the error code and the operation names found in the result's
 * customXml/operations.json. The test documents are zips that hold only a content types entry and
 * that operations entry.
 */
package com.calralia.office.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.backup.manager.DocumentBackupController;
import com.calralia.office.backup.restore.RestoreData;
import com.calralia.office.backup.restore.RestoreDocument;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.message.MessageChunk;
import com.calralia.realtime.packet.ID;
import com.calralia.session.Session;
import com.calralia.sessiond.SessiondService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/**
 * Restoring a document into a new file of anna's folder 3, from its backup or from the stored file, with the client's
 * operations merged in.
 */
class RestoreDocumentTest {

    /**
     * Also the root of the file store: TestHost sets host.filestore.path to dir/files, so files/3
     * is folder 3.
     */
    @TempDir
    static Path dir;

    private static OfficeHost host;
    private static DocumentBackupController backup;
    private static Session anna;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(dir);
        BundleContext context = host.getBundleContext();
        backup = context.getService(context.getServiceReference(DocumentBackupController.class));
        String session;
        try (InputStream in = new URL("http://127.0.0.1:" + host.getPort() + "/api/login?action=login&name=anna&password=anna").openStream()) {
            session = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("session");
        }
        // The login answer carries only the session id, and the Session object the restore needs
        // comes from the host's SessiondService.
        anna = context.getService(context.getServiceReference(SessiondService.class)).getSession(session);
        // Written to disk before any test runs. The stored-file test and the error test use it as
        // their source file.
        Files.write(Files.createDirectories(dir.resolve("files/3")).resolve("Stored.docx"), docx(new JSONArray().put(op("a", 0)).put(op("b", 1))));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void restoreFromBackupWithClientOperations() throws Exception {
        DocRestoreID id = DocRestoreID.create("1", "restore", 3000L);
        // The backup document holds setDocumentAttributes. Init OSN 5 and one chunk at osn 5 bring
        // the backup to OSN 6, which is where the client's operation starts.
        backup.registerDocument(id, "Letter.docx", "application/docx", 0, "1", docx(new JSONArray().put(new JSONObject().put("name", "setDocumentAttributes"))));
        backup.updateDocumentInitState(id, 5);
        backup.addOperations(id, new MessageChunk(new JSONObject().put("actions", new JSONArray().put(new JSONObject().put("operations", new JSONArray().put(op("x", 5))))), new ID("client")), 6);
        // the operations are written by the backup's timer, every 10 s
        for (int i = 0; i < 150 && 6 != backup.getDocumentRestoreData(id).getOSN(); i++) {
            Thread.sleep(100);
        }
        JSONArray client = new JSONArray().put(new JSONObject().put("operations", new JSONArray().put(op("y", 6))));

        // Expected result: a file 3/Restored.docx, with the name taking .docx from the source,
        // holding the backup document's operations, then the backup's chunk, then the client's.
        RestoreData restored = new RestoreDocument(null).saveAsWithBackupDocumentAndOperations(anna, "3/Letter.docx", id.toString(), "3", "Restored", client);

        assertEquals(ErrorCode.NO_ERROR, restored.getErrorCode());
        assertEquals("3/Restored.docx", restored.getRestoredFileId());
        // The order setDocumentAttributes, x, y shows that the base document, the backup's
        // operations and the client's were merged in that order.
        assertEquals("[setDocumentAttributes, x, y]", names(dir.resolve("files/3/Restored.docx")));
    }

    @Test
    void restoreFromStoredFileWithoutBackup() throws Exception {
        // No document was registered under this restore id, so the stored file is the source. An
        // empty target name keeps the source name, and since Stored.docx already exists the result
        // is Stored (1).docx.
        RestoreData restored = new RestoreDocument(null).saveAsWithBackupDocumentAndOperations(anna, "3/Stored.docx", "1@nobackup:1", "3", "", new JSONArray().put(op("c", 2)));

        assertEquals(ErrorCode.NO_ERROR, restored.getErrorCode());
        assertEquals("Stored (1).docx", restored.getRestoredFileName());
        // the stored file's operations are applied to the stored file again before the client's (see the README)
        assertTrue(names(dir.resolve("files/3/Stored (1).docx")).endsWith("a, b, c]"));
    }

    @Test
    void errorsOfARestore() {
        RestoreDocument restore = new RestoreDocument(null);
        // no backup and no stored file
        assertEquals(ErrorCode.GENERAL_FILE_NOT_FOUND_ERROR, restore.saveAsWithBackupDocumentAndOperations(anna, "3/None.docx", "1@unknown:1", "3", "X", null).getErrorCode());
        // client operations that are no operation objects
        RestoreData malformed = restore.saveAsWithBackupDocumentAndOperations(anna, "3/Stored.docx", "1@nobackup:2", "3", "X", new JSONArray().put("insertText"));
        // Operations that are not objects stop the restore with this code.
        assertEquals(ErrorCode.BACKUPDOCUMENT_CLIENTACTIONS_MALFORMED, malformed.getErrorCode());
        // No file is written in that case, so there is no restored id.
        assertNull(malformed.getRestoredFileId());
        // client operations that start after the stored ones end
        assertEquals(ErrorCode.BACKUPDOCUMENT_SYNC_NOT_POSSIBLE, restore.saveAsWithBackupDocumentAndOperations(anna, "3/Stored.docx", "1@nobackup:3", "3", "X", new JSONArray().put(op("z", 9))).getErrorCode());
    }

    private static JSONObject op(String text, int osn) {
        // Uses the text as the operation name, so names() reads back each operation's text in
        // order.
        return new JSONObject().put("name", text).put("osn", osn).put("opl", 1);
    }

    /**
     * Only the operations matter here: they are stored as JSON text in customXml/operations.json,
     * next to a minimal content types entry.
     */
    private static byte[] docx(JSONArray operations) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zip.write("<Types/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("customXml/operations.json"));
            zip.write(operations.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Answers the operation names of the operations entry as "[a, b]", or null when the zip has no
     * such entry.
     */
    private static String names(Path file) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(file)))) {
            for (ZipEntry entry = zip.getNextEntry(); null != entry; entry = zip.getNextEntry()) {
                if ("customXml/operations.json".equals(entry.getName())) {
                    JSONArray operations = new JSONArray(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < operations.length(); i++) {
                        names.append(i > 0 ? ", " : "").append(operations.getJSONObject(i).getString("name"));
                    }
                    return "[" + names + "]";
                }
            }
        }
        return null;
    }
}
