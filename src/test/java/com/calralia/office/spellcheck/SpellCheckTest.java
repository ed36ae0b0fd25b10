/*
 * Starts a full office host and a separate SpellCheckServer on free ports, both backed by hunspell
 * dictionaries in a temporary directory, and tests two ways of reaching them. The spellchecker
 * HTTP module is called through spell() and get() with the session obtained at login. The
 * ISpellCheck service is taken from the host's BundleContext and asks the remote server whose URL
 * is written into the settings. Setup order matters: the remote server must exist before its port
 * can be appended to the settings file, and the host must start only after that, so that it reads
 * the complete file. The last test swaps the remote server for other servers and then restores it.
 */
package com.calralia.office.spellcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import com.calralia.config.ConfigurationService;
import com.calralia.config.Reloadable;
import com.calralia.host.HostConfigurationService;
import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.host.spellcheck.SpellCheckServer;
import com.calralia.office.spellcheck.api.ISpellCheck;
import com.calralia.office.spellcheck.api.IValidator;
import com.sun.net.httpserver.HttpServer;

/**
 * The spellchecker AJAX module (S1) and the ISpellCheck service (S2) in the running host, on
 * Debian's libhunspell with en_US, de_DE and a test pl_PL dictionary in ISO-8859-2.
 */
class SpellCheckTest {

    @TempDir
    static Path dir;
    static Path settings;
    static SpellCheckServer remote;
    static OfficeHost host;
    static String session;

    @BeforeAll
    static void start() throws Exception {
        for (String name : new String[] { "en_US.aff", "en_US.dic", "de_DE.aff", "de_DE.dic" }) {
            // The system dictionaries are linked by file name into the temporary directory, which
            // the settings below name as the dictionary location.
            Files.createSymbolicLink(dir.resolve(name), Paths.get("/usr/share/hunspell", name));
        }
        Charset latin2 = Charset.forName("ISO-8859-2");
        // Both files are written in ISO-8859-2 to match the SET line; the three MAP lines group
        // related letters, which is what lets "zolw" get the suggestion "żółw".
        Files.writeString(dir.resolve("pl_PL.aff"), "SET ISO8859-2\nMAP 3\nMAP zżź\nMAP oó\nMAP lł\n", latin2);
        // A hunspell .dic file starts with its word count, here the single word.
        Files.writeString(dir.resolve("pl_PL.dic"), "1\nżółw\n", latin2);
        Path library;
        try (Stream<Path> libs = Files.list(Paths.get("/usr/lib"))) {
            // Each architecture directory under /usr/lib is searched for the library; get() throws
            // if no directory has it, and setup fails.
            library = libs.map(arch -> arch.resolve("libhunspell-1.7.so.0")).filter(Files::exists).findFirst().get();
        }
        settings = dir.resolve("office.properties");
        // Port 0 lets the host choose a free HTTP port, and the user anna is the one the login
        // below uses.
        Files.writeString(settings, "host.http.port=0\nhost.user.anna.password=anna\n" + TestHost.serverSettings(dir)
            + "com.calralia.office.spellchecker.hunspell.library=" + library + "\ncom.calralia.office.spellchecker.hunspell.dictionaries=" + dir + "\n");
        // The remote server reads the settings as written so far, which include the library and
        // dictionaries but no remoteURL, and picks a free port.
        remote = new SpellCheckServer(new HostConfigurationService(settings), 0);
        // The remote URL can be added only now that the remote server's real port is known, and
        // before the host reads the file.
        Files.writeString(settings, "com.calralia.office.spellcheck.remoteURL=http://127.0.0.1:" + remote.getPort() + "\n", StandardOpenOption.APPEND);
        host = OfficeHost.start(settings.toString());
        // The session returned by login is sent with every spellchecker call.
        session = get("login", "action=login&name=anna&password=anna").getString("session");
    }

    @AfterAll
    static void stop() {
        host.stop();
        remote.stop();
    }

    @Test
    void spellcheckerModuleChecksWithHunspell() throws Exception {
        // Index 1 is the second finding, and its start of 5 counts characters in "Helo wrld": H=0,
        // e=1, l=2, o=3, space=4, w=5.
        JSONObject wrld = spell("spellword", "word", "Helo wrld", "locale", "en_US").getJSONArray("spellResult").getJSONObject(1);
        assertEquals(5, wrld.getInt("start"));
        assertTrue(wrld.getJSONArray("replacements").asList().contains("world"));
        // Each paragraph segment carries its own locale, and only "Strase" is flagged; its start
        // of 4 is its position in "Die Strase ".
        JSONArray result = spell("spellparagraph", "paragraph", "[{\"word\":\"Die Strase \",\"locale\":\"de_DE\"},{\"word\":\"is long\",\"locale\":\"en_US\"}]").getJSONArray("spellResult");
        assertEquals(1, result.length());
        assertEquals("Strase", result.getJSONObject(0).getString("word"));
        assertEquals(4, result.getJSONObject(0).getInt("start"));
        assertTrue(spell("spellwordreplacements", "word", "Strase", "locale", "de_DE").getJSONArray("spellResult").asList().contains("Straße"));
        assertTrue(spell("supportedlocales").getJSONArray("SupportedLocales").asList().containsAll(List.of("de_DE", "en_US", "pl_PL")));
    }

    @Test
    void unknownLocaleFindsNothing() throws Exception {
        // An unknown locale gives an empty result rather than an error.
        assertEquals(0, spell("spellword", "word", "wrld", "locale", "xx_XX").getJSONArray("spellResult").length());
    }

    @Test
    void unparsableParagraphAnswersEmptyObject() throws Exception {
        // Truncated paragraph JSON makes the module answer with an empty data object.
        assertEquals("{}", spell("spellparagraph", "paragraph", "[{\"word\":").toString());
    }

    @Test
    void spellCheckServiceAsksRemoteServer() throws Exception {
        // The service registered as Reloadable is also an IValidator, and it reports valid while
        // the real remote server answers.
        assertTrue(((IValidator) service(Reloadable.class)).isValid());
        // The offset is added to each start, so "Helo" at position 0 is reported at 10.
        JSONObject result = service(ISpellCheck.class).checkSpelling(new JSONObject().put("text", "Helo world").put("locale", "en_US").put("offset", 10));
        assertFalse(result.has("word"));
        assertEquals(10, result.getJSONArray("spellResult").getJSONObject(0).getInt("start"));
        // The service also accepts the locale written with a hyphen.
        assertTrue(service(ISpellCheck.class).isMisspelled(new JSONObject().put("word", "Strase").put("locale", "de-DE")).getBoolean("spellResult"));
    }

    @Test
    void wordOfLatin2DictionaryPassesRemoteServer() throws Exception {
        // The Latin-2 word has to travel as JSON to the remote server and back without being
        // corrupted for the dictionary to recognise it.
        JSONArray result = service(ISpellCheck.class).checkSpelling(new JSONObject().put("text", "żółw zolw").put("locale", "pl_PL").put("offset", 0)).getJSONArray("spellResult");
        assertEquals(1, result.length());
        assertEquals("zolw", result.getJSONObject(0).getString("word"));
        assertEquals(List.of("żółw"), result.getJSONObject(0).getJSONArray("replacements").asList());
    }

    @Test
    void hunspellAnswersWhenRemoteServerIsInvalidOrDown() throws Exception {
        Reloadable client = service(Reloadable.class);
        int port = remote.getPort();
        remote.stop();
        // This server takes over the freed port and answers /health with another server id and
        // API, and every other path with a locale list, so the reloaded client rejects it as
        // invalid.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        other.createContext("/", exchange -> {
            byte[] body = ("/health".equals(exchange.getRequestURI().getPath()) ? "{\"health\":{\"serverId\":\"other\",\"serverAPI\":1}}" : "{\"supportedLocales\":[\"en_US\"]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            // The first round runs against the other server and the second, after other.stop(0),
            // against no server at all; in both rounds the Latin-2 suggestion must still come
            // back.
            for (int i = 0; i < 2; i++) {
                client.reloadConfiguration(service(ConfigurationService.class));
                assertFalse(((IValidator) client).isValid());
                JSONArray result = service(ISpellCheck.class).checkSpelling(new JSONObject().put("text", "żółw zolw").put("locale", "pl_PL").put("offset", 0)).getJSONArray("spellResult");
                assertEquals(List.of("żółw"), result.getJSONObject(0).getJSONArray("replacements").asList());
                other.stop(0);
            }
        } finally {
            // The remote server is recreated on the same port so the remoteURL in the settings
            // stays correct, and reloading points the client back to it.
            remote = new SpellCheckServer(new HostConfigurationService(settings), port);
            client.reloadConfiguration(service(ConfigurationService.class));
        }
    }

    /**
     * Takes the service from the host's bundle context; the reference is not checked for null.
     */
    static <S> S service(Class<S> clazz) {
        BundleContext context = host.getBundleContext();
        return context.getService(context.getServiceReference(clazz));
    }

    /**
     * The parameters come in name/value pairs, and only the values are URL-encoded in UTF-8; an
     * odd count would index past the end of the array.
     */
    static JSONObject spell(String action, String... params) throws Exception {
        StringBuilder query = new StringBuilder("action=" + action + "&session=" + session);
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return get("spellchecker", query.toString()).getJSONObject("data");
    }

    /**
     * Sends a GET to /api/<module> on the host's port and parses the UTF-8 body as a JSON object.
     */
    static JSONObject get(String module, String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + host.getPort() + "/api/" + module + "?" + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
