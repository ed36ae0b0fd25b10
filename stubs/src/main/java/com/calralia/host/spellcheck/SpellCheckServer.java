// Stand-in for the remote spell-check server that SpellCheckClient talks to: an HTTP server on 127.0.0.1 answering
// GET /health, GET /supported-locales and POST /check-spelling, /check-paragraph-spelling, /suggest-replacements,
// /is-misspelled. It checks with Hunspell (SpellCheckHunspell on the same settings) and, for a dictionary whose
// encoding is not UTF-8, takes and gives words as one char per byte of that encoding.
// Start: java -cp "target/classes:target/lib/*" com.calralia.host.spellcheck.SpellCheckServer conf/office.properties
package com.calralia.host.spellcheck;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.calralia.config.ConfigurationService;
import com.calralia.host.HostConfigurationService;
import com.calralia.office.spellcheck.impl.hunspell.SpellCheckHunspell;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SpellCheckServer {

    /** The id SpellCheckClient accepts in the /health answer. */
    public static final String SERVER_ID = "77fdc062-570b-11ea-91c3-8bd6e5445cb5";

    private final SpellCheckHunspell hunspell;
    private final Path dictionaries;
    private final HttpServer http;

    public static void main(String[] args) throws Exception {
        ConfigurationService config = new HostConfigurationService(Paths.get(args.length > 0 ? args[0] : "conf/office.properties"));
        new SpellCheckServer(config, URI.create(config.getProperty("com.calralia.office.spellcheck.remoteURL", "http://localhost:8003")).getPort());
    }

    /**
     * Starts the server on 127.0.0.1 at the given port (0: any free port).
     */
    public SpellCheckServer(ConfigurationService config, int port) throws IOException {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("configurationService", config);
        context.register(SpellCheckHunspell.class);
        context.refresh();
        hunspell = context.getBean(SpellCheckHunspell.class);
        dictionaries = Paths.get(config.getProperty("com.calralia.office.spellchecker.hunspell.dictionaries", "/usr/share/hunspell"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject request = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            answer = answer(path, request);
            if (null == answer) {
                status = 404;
                answer = new JSONObject().put("error", "Unknown route: " + path);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, JSONObject request) {
        switch (path) {
            case "/health":
                return new JSONObject().put("health", new JSONObject().put("serverId", SERVER_ID).put("serverAPI", 1));
            case "/supported-locales":
                JSONArray locales = new JSONArray();
                for (Object locale : hunspell.getSupportedLocales().getJSONArray("SupportedLocales").asList()) {
                    locales.put(new JSONObject().put("locale", ((String) locale).replace('_', '-')).put("encoding", encoding((String) locale).name()));
                }
                return new JSONObject().put("supportedLocales", locales);
            case "/check-spelling":
                request.put("text", decode(request.getString("text"), request.getString("locale")));
                return encodeItems(hunspell.checkSpelling(request));
            case "/check-paragraph-spelling":
                JSONArray paragraph = request.getJSONArray("paragraph");
                for (int i = 0; i < paragraph.length(); i++) {
                    JSONObject element = paragraph.getJSONObject(i);
                    element.put("word", decode(element.getString("word"), element.getString("locale")));
                }
                return encodeItems(hunspell.checkParagraphSpelling(request));
            case "/suggest-replacements":
                String locale = request.getString("locale");
                request.put("word", decode(request.getString("word"), locale));
                return new JSONObject().put("spellResult", encode(hunspell.suggestReplacements(request).getJSONArray("spellResult"), locale));
            case "/is-misspelled":
                request.put("word", decode(request.getString("word"), request.getString("locale")));
                return hunspell.isMisspelled(request);
            default:
                return null;
        }
    }

    private JSONObject encodeItems(JSONObject result) {
        JSONArray items = result.getJSONArray("spellResult");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String locale = item.getString("locale");
            item.put("word", encode(item.getString("word"), locale));
            item.put("replacements", encode(item.getJSONArray("replacements"), locale));
        }
        return result;
    }

    /** A text sent as one char per byte of the locale's dictionary encoding (if not UTF-8), as a Java string. */
    private String decode(String text, String locale) {
        Charset charset = encoding(locale);
        return StandardCharsets.UTF_8.equals(charset) ? text : new String(text.getBytes(StandardCharsets.ISO_8859_1), charset);
    }

    /** The text as one char per byte of the locale's dictionary encoding, if that is not UTF-8. */
    private String encode(String text, String locale) {
        Charset charset = encoding(locale);
        return StandardCharsets.UTF_8.equals(charset) ? text : new String(text.getBytes(charset), StandardCharsets.ISO_8859_1);
    }

    private JSONArray encode(JSONArray strings, String locale) {
        JSONArray ret = new JSONArray();
        for (Object s : strings.asList()) {
            ret.put(encode((String) s, locale));
        }
        return ret;
    }

    /** The SET line of the locale's .aff file, as Hunspell reads it; UTF-8 if the locale has none. */
    private Charset encoding(String locale) {
        Path aff = dictionaries.resolve(locale.replace('-', '_') + ".aff");
        if (!Files.isReadable(aff)) {
            return StandardCharsets.UTF_8;
        }
        try (Stream<String> lines = Files.lines(aff, StandardCharsets.ISO_8859_1)) {
            Optional<String> set = lines.filter(line -> line.startsWith("SET ")).findFirst();
            return set.isPresent() ? Charset.forName(set.get().substring(4).trim().replace("microsoft-", "")) : StandardCharsets.ISO_8859_1;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
