/*
 * Starts a host with a second user and a lowered document size limit, writes fixture documents
 * into shared folder 20, then calls office actions over HTTP and checks the JSON data, HTTP status
 * codes, files on disk and the operation and authorization caches. Fixture files are built by
 * docx, which copies the bundled default template and adds given entries plus
 * customXml/operations.json. The office helper fails on any answer with a code field and returns
 * its data; status and bytes cover error codes and raw bodies. All tests share the host and the
 * files tree.
 */
package com.calralia.office.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import com.calralia.ajax.requesthandler.AJAXActionServiceFactory;
import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.rest.operations.OperationDataCache;
import com.calralia.office.tools.user.AuthorizationCache;
import com.calralia.sessiond.SessiondService;
import com.calralia.tools.session.ServerSession;

/**
 * The document actions of the AJAX module "office" (S15) in the running host, on its local file storage: anna (user 3)
 * owns folder 3, bob (user 4) folder 4, folder 20 is shared.
 */
class DocumentActionsTest {

    /**
     * Decoded PNG image, stored as word/media/image1.png in Report.docx and compared with
     * getfile's output.
     */
    static final byte[] PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEElEQVR4nGP4z8AARww4OQD1MQv1NXv7ggAAAABJRU5ErkJggg==");

    @TempDir
    static Path dir;
    static Path files;
    static OfficeHost host;
    static String anna;
    static String bob;

    @BeforeAll
    static void start() throws Exception {
        files = Files.createDirectories(dir.resolve("files"));
        // With maxDocumentFileSize set to 1, Huge.docx below is refused with a complexity error.
        host = TestHost.start(dir, "host.user.bob.password=bob", "host.user.bob.id=4", "host.user.bob.context=1",
            "com.calralia.office.maxDocumentFileSize=1");
        anna = get("login?action=login&name=anna&password=anna").getString("session");
        bob = get("login?action=login&name=bob&password=bob").getString("session");
        Path shared = Files.createDirectories(files.resolve("20"));
        // Report.docx has two operations with the text Hi, a PNG image and an entry named
        // chart.emf for the metafile conversion test.
        Files.write(shared.resolve("Report.docx"), docx("[{\"name\":\"insertParagraph\",\"start\":[0]},{\"name\":\"insertText\",\"start\":[0,0],\"text\":\"Hi\"}]",
            "word/media/image1.png", PNG, "word/media/chart.emf", "emf".getBytes()));
        // Also built from the text template; only its operations matter, and they set sheet 1
        // active.
        Files.write(shared.resolve("Budget.xlsx"), docx("[{\"name\":\"insertSheet\",\"sheet\":0},{\"name\":\"insertSheet\",\"sheet\":1},"
            + "{\"name\":\"setDocumentAttributes\",\"attrs\":{\"document\":{\"activeSheet\":1}}},{\"name\":\"changeCells\",\"sheet\":0},{\"name\":\"changeCells\",\"sheet\":1}]"));
        // Not a zip, used as a source whose name is carried over with a new extension.
        Files.write(shared.resolve("Old.doc"), "binary word document".getBytes());
        // 1 MiB of random bytes from a fixed seed, so the file is the same on each run and barely
        // compresses.
        byte[] noise = new byte[1024 * 1024];
        new java.util.Random(1).nextBytes(noise);
        Files.write(shared.resolve("Huge.docx"), docx("[]", "word/media/big.bin", noise));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void createDefaultDocumentForEachType() throws Exception {
        JSONObject text = office(anna, "createdefaultdocument", "target_folder_id=3&document_type=text&target_filename=Letter");
        assertEquals("NO_ERROR", text.getJSONObject("error").getString("error"));
        assertEquals(21590, text.getJSONArray("operations").getJSONObject(0).getJSONObject("attrs").getJSONObject("page").getInt("width"));
        assertTrue(Files.exists(files.resolve("3/Letter.docx")));
        JSONObject sheet = office(anna, "createdefaultdocument", "target_folder_id=3&document_type=spreadsheet&target_filename=Sums&initial_sheetname=Costs");
        assertEquals("3/Sums.xlsx", sheet.getJSONObject("file").getString("id"));
        // Reopens the new spreadsheet; its first operation names the sheet after
        // initial_sheetname.
        JSONObject opened = office(anna, "getoperations", "folder_id=3&id=" + enc("3/Sums.xlsx"));
        assertEquals("Costs", opened.getJSONArray("operations").getJSONObject(0).getString("sheetName"));
        JSONObject presentation = office(anna, "createdefaultdocument", "target_folder_id=3&document_type=presentation&target_filename=Talk");
        assertEquals(0, presentation.getJSONArray("operations").length());
        assertTrue(Files.exists(files.resolve("3/Talk.pptx")));
        // The same name in the same folder gets the suffix (1).
        JSONObject again = office(anna, "createdefaultdocument", "target_folder_id=3&document_type=text&target_filename=Letter");
        assertEquals("Letter (1).docx", again.getJSONObject("file").getString("filename"));
        // Without target folder or file name the request is rejected.
        assertEquals("GENERAL_ARGUMENTS_ERROR", office(anna, "createdefaultdocument", "document_type=text").getJSONObject("error").getString("error"));
        // optional fields are merged into the new document
        office(anna, "createdefaultdocument", "target_folder_id=3&document_type=presentation&target_filename=Offer&fields=" + enc("{\"customer\":\"ACME\"}"));
        JSONArray offer = office(anna, "getoperations", "folder_id=3&id=" + enc("3/Offer.pptx")).getJSONArray("operations");
        assertEquals("ACME", offer.getJSONObject(0).getJSONObject("attrs").getJSONObject("document").getJSONObject("userFields").getString("customer"));
    }

    @Test
    void createDocumentFromAnExistingFile() throws Exception {
        JSONObject copy = office(anna, "createdefaultdocument", "file_id=" + enc("20/Report.docx") + "&target_folder_id=3&target_filename=Copy");
        // A copy from file_id is byte-identical to its source.
        assertArrayEquals(Files.readAllBytes(files.resolve("20/Report.docx")), Files.readAllBytes(files.resolve("3/Copy.docx")));
        assertEquals("NO_ERROR", copy.getJSONObject("error").getString("error"));
        // Without target_filename the source's base name is kept; the extension becomes .docx, or
        // .dotx with as_template.
        assertEquals("Old.docx", office(anna, "createdefaultdocument", "file_id=" + enc("20/Old.doc") + "&target_folder_id=3").getJSONObject("file").getString("filename"));
        assertEquals("Old.dotx", office(anna, "createdefaultdocument", "file_id=" + enc("20/Old.doc") + "&target_folder_id=3&as_template=true").getJSONObject("file").getString("filename"));
        // bob may not write into anna's folder: the copy goes to his documents folder
        assertEquals("4", office(bob, "createdefaultdocument", "file_id=" + enc("20/Report.docx") + "&target_folder_id=3").getJSONObject("file").getString("folder_id"));
        assertEquals("GENERAL_FILE_NOT_FOUND_ERROR", office(anna, "createdefaultdocument", "file_id=" + enc("20/None.docx") + "&target_folder_id=3").getJSONObject("error").getString("error"));
    }

    @Test
    void getOperationsOpensFromCacheClosesAndPrefetches() throws Exception {
        // A copy, so overwriting it does not affect the other tests that read Report.docx.
        Path doc = Files.copy(files.resolve("20/Report.docx"), files.resolve("20/Cached.docx"));
        JSONObject first = office(anna, "getoperations", "folder_id=20&id=" + enc("20/Cached.docx"));
        assertEquals("Hi", first.getJSONArray("operations").getJSONObject(1).getString("text"));
        assertTrue(first.getString("htmlDoc").contains(">Hi<"));
        assertNotNull(OperationDataCache.getInstance().get("20/Cached.docx", null, 1));
        // a changed file is loaded again, not answered from the cache
        Files.write(doc, docx("[]"));
        assertEquals(0, office(anna, "getoperations", "folder_id=20&id=" + enc("20/Cached.docx")).getJSONArray("operations").length());

        // cryptoAuth is stored in AuthorizationCache under context 1, user 3 and the file id.
        office(anna, "getoperations", "folder_id=20&id=" + enc("20/Cached.docx") + "&cryptoAuth=anna-key");
        assertEquals("anna-key", AuthorizationCache.getKey("1", "3", "20/Cached.docx"));
        // The close subaction is performed through the action service directly; it drops the
        // stored key.
        AJAXRequestData close = new AJAXRequestData();
        close.putParameter("folder_id", "20");
        close.putParameter("id", "20/Cached.docx");
        close.putParameter("subaction", "close");
        assertEquals(200, factory().createActionService("getoperations").perform(close, session(anna)).getHttpStatusCode());
        assertNull(AuthorizationCache.getKey("1", "3", "20/Cached.docx"));

        Files.copy(files.resolve("20/Report.docx"), files.resolve("20/Later.docx"));
        // Prefetch answers 200 at once and fills the cache in the background.
        assertEquals(200, status(anna, "getoperations", "folder_id=20&id=" + enc("20/Later.docx") + "&subaction=prefetch"));
        // Polls at most 50 times with 100 ms pauses, about 5 s, before the final check.
        for (int i = 0; i < 50 && !OperationDataCache.getInstance().hasEntryAndTouch("20/Later.docx", null, 1); i++) {
            Thread.sleep(100);
        }
        assertTrue(OperationDataCache.getInstance().hasEntryAndTouch("20/Later.docx", null, 1));

        JSONObject sheets = office(anna, "getoperations", "folder_id=20&id=" + enc("20/Budget.xlsx"));
        // The preview takes activeSheet 1 from setDocumentAttributes, while the operations still
        // start with sheet 0.
        assertEquals(1, sheets.getJSONObject("preview").getInt("activeSheet"));
        assertEquals(0, sheets.getJSONArray("operations").getJSONObject(0).getInt("sheet"));
    }

    @Test
    void getOperationsErrors() throws Exception {
        // Missing id gives 400; the other user reading folder 3 gives 403; the reload subaction
        // gives 400.
        assertEquals(400, status(anna, "getoperations", "folder_id=20"));
        assertEquals(403, status(bob, "getoperations", "folder_id=3&id=" + enc("3/Letter.docx")));
        assertEquals(400, status(anna, "getoperations", "folder_id=20&id=" + enc("20/Report.docx") + "&subaction=reload"));
        assertEquals("GENERAL_FILE_NOT_FOUND_ERROR", office(anna, "getoperations", "folder_id=20&id=" + enc("20/None.docx")).getJSONObject("error").getString("error"));
        assertEquals("LOADDOCUMENT_COMPLEXITY_TOO_HIGH_ERROR", office(anna, "getoperations", "folder_id=20&id=" + enc("20/Huge.docx")).getJSONObject("error").getString("error"));
        // An unknown cryptoAuth value for this file is treated as a bad argument.
        assertEquals("GENERAL_ARGUMENTS_ERROR", office(anna, "getoperations", "folder_id=20&id=" + enc("20/Report.docx") + "&cryptoAuth=guess").getJSONObject("error").getString("error"));
    }

    @Test
    void getFileServesImagesAndConvertedMetafiles() throws Exception {
        String file = "folder_id=20&id=" + enc("20/Report.docx");
        // A leading ./ in get_filename still finds the entry.
        assertArrayEquals(PNG, bytes(anna, "getfile", file + "&get_filename=./word/media/image1.png"));
        // The metafile is converted to an image of the requested width of 64.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(bytes(anna, "getfile", file + "&get_filename=word/media/chart.emf&width=64&height=32"))).getWidth());
        assertTrue(office(anna, "getfile", file + "&get_filename=word/media/image1.png&get_format=json").getString("dataurl").startsWith("data:image/png;base64,"));
        // Without folder_id the request gets 400.
        assertEquals(400, status(anna, "getfile", "id=" + enc("20/Report.docx") + "&get_filename=a.png"));
        assertEquals(403, status(bob, "getfile", "folder_id=3&id=" + enc("3/Letter.docx") + "&get_filename=a.png"));
    }

    @Test
    void prefetchOfficePartsChecksThePart() throws Exception {
        assertEquals("NO_ERROR", office(anna, "prefetchofficeparts", "part=Text").getJSONObject("error").getString("error"));
        assertEquals("GENERAL_ARGUMENTS_ERROR", office(anna, "prefetchofficeparts", "part=drawing").getJSONObject("error").getString("error"));
    }

    @Test
    void connectionActionsAnswerThatNoConnectionAnswers() throws Exception {
        // Each of these actions, given empty request data {} and html code x, answers with the
        // same error.
        for (String action : new String[] { "paste", "query", "gethtmlcode" }) {
            assertEquals("GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR", office(anna, action, "requestdata=%7B%7D&htmlcode=x").getJSONObject("error").getString("error"));
        }
    }

    /**
     * entries alternate entry name and bytes; template entries come first, the given ones next and
     * operations.json last.
     */
    private static byte[] docx(String operations, Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
            ZipInputStream template = new ZipInputStream(DocumentActionsTest.class.getResourceAsStream("/com/calralia/office/templatemgr/res/Default.docx"))) {
            for (ZipEntry entry = template.getNextEntry(); null != entry; entry = template.getNextEntry()) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(template.readAllBytes());
            }
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
            zip.putNextEntry(new ZipEntry("customXml/operations.json"));
            zip.write(operations.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static AJAXActionServiceFactory factory() throws Exception {
        BundleContext context = host.getBundleContext();
        // Takes the first action service factory registered with the filter module=office.
        return context.getService(context.getServiceReferences(AJAXActionServiceFactory.class, "(module=office)").iterator().next());
    }

    private static ServerSession session(String id) {
        BundleContext context = host.getBundleContext();
        return (ServerSession) context.getService(context.getServiceReference(SessiondService.class)).getSession(id);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + "/api/" + path).openConnection();
    }

    /**
     * HttpURLConnection's getInputStream throws on error statuses, so status is used for those.
     */
    private static JSONObject get(String path) throws Exception {
        try (InputStream in = open(path).getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject office(String session, String action, String params) throws Exception {
        JSONObject answer = get("office?action=" + action + "&session=" + session + "&" + params);
        // Error answers carry a code field; the message shows the whole answer.
        assertFalse(answer.has("code"), answer.toString());
        return answer.getJSONObject("data");
    }

    private static byte[] bytes(String session, String action, String params) throws Exception {
        try (InputStream in = open("office?action=" + action + "&session=" + session + "&" + params).getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static int status(String session, String action, String params) throws Exception {
        // getResponseCode returns 4xx codes without throwing.
        return open("office?action=" + action + "&session=" + session + "&" + params).getResponseCode();
    }
}
