/*
 * Holds the shared fixtures for the calc engine tests. The static initializer installs a
 * ServiceLookup in CalcEngineContext whose configuration answers from SETTINGS. Because this class
 * is loaded as soon as a test uses any member, tests can change SETTINGS before building a client,
 * and the engine sees the change on its next read. The helpers build clients through the factory,
 * pick free loopback ports, start WorkerMain as a child JVM on the test classpath and wait for it
 * to answer, and send JSON HTTP requests.
 */
package com.calralia.office.calcengine;

import com.calralia.config.ConfigurationService;
import com.calralia.config.PropertyFilter;
import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineContext;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.calcengine.worker.WorkerMain;
import com.calralia.server.ServiceLookup;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Settings, worker processes and HTTP calls for the calc engine tests. */
final class CalcEngineTestSupport {

    /**
     * This is the java launcher of the running JVM, so child workers use the same runtime as the
     * test.
     */
    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    /**
     * Writes 1 and 2 into A1 and B1 and a formula into C1 that evaluates to (1+2)*10 = 30.
     */
    static final String FORMULA_OP = "{\"name\":\"changeCells\",\"start\":[0,0],\"contents\":[[1,2,\"=SUM(A1:B1)*10\"]]}";

    /** The settings the calc engine reads (calcengine.*). */
    static final Properties SETTINGS = new Properties();

    static {
        // Every getter reads SETTINGS when it is called. getIntProperty throws
        // NumberFormatException for a value that is not numeric, and getProperties is not
        // supported.
        final ConfigurationService iConfig = new ConfigurationService() {
            public String getProperty(String sName) { return SETTINGS.getProperty(sName); }
            public String getProperty(String sName, String sDefault) { return SETTINGS.getProperty(sName, sDefault); }
            public int getIntProperty(String sName, int nDefault) { return Integer.parseInt(SETTINGS.getProperty(sName, "" + nDefault)); }
            public boolean getBoolProperty(String sName, boolean bDefault) { return Boolean.parseBoolean(SETTINGS.getProperty(sName, "" + bDefault)); }
            public Map<String, String> getProperties(PropertyFilter aFilter) { throw new UnsupportedOperationException(); }
        };
        // Every class asked for, optional or not, gets the same configuration object. The cast is
        // unchecked, so a caller expecting another service type fails with ClassCastException
        // where it uses the result.
        CalcEngineContext.get().setServiceLookup(new ServiceLookup() {
            @SuppressWarnings("unchecked")
            public <S> S getService(Class<? extends S> aClass) { return (S) iConfig; }
            public <S> S getOptionalService(Class<? extends S> aClass) { return getService(aClass); }
        });
    }

    private CalcEngineTestSupport() {
    }

    static ICalcEngineClient client(ECalcEngineMode eMode, CalcEngineDescriptor aDesc) throws Exception {
        // The descriptor passed in is changed in place. Callers keep it to read fields the factory
        // fills, such as m_sServerURI in the local test.
        aDesc.m_eMode = eMode;
        return CalcEngineClientFactory.getDirect(aDesc);
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the OS choose a free port, and the socket is closed before the
        // number is returned. The port is only free at that moment, and another process may take
        // it before the caller binds it.
        try (ServerSocket aSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return aSocket.getLocalPort();
        }
    }

    static ProcessBuilder worker(String... lArgs) {
        // Runs WorkerMain with this JVM and classpath, so the worker needs no separate
        // installation.
        final List<String> lCommand = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"), WorkerMain.class.getName()));
        lCommand.addAll(List.of(lArgs));
        // Standard error is merged into standard output, so the one stream read by assertOutput
        // holds both usage text and error messages.
        return new ProcessBuilder(lCommand).redirectErrorStream(true);
    }

    /** A worker process on 127.0.0.1:nPort, once it is alive. */
    static Process startWorker(int nPort, String... lOptions) throws Exception {
        // The worker listens on the given port at 127.0.0.1. Extra options such as -s or -d are
        // added after -p and -i.
        final List<String> lArgs = new ArrayList<>(List.of("-p", "" + nPort, "-i", "127.0.0.1"));
        lArgs.addAll(List.of(lOptions));
        // Output is discarded because nothing reads it when a worker is started this way.
        final Process aWorker = worker(lArgs.toArray(new String[0])).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 300 times, 100 ms apart, for about 30 s. The process is returned even if it
        // never answered, and the caller's next request then fails.
        for (int i = 0; i < 300 && !isAlive("http://127.0.0.1:" + nPort + "/calcengine"); ++i) {
            Thread.sleep(100);
        }
        return aWorker;
    }

    static boolean isAlive(String sWorker) {
        try {
            // Only status 200 counts as alive. A 503 after shutdown, a refused connection or any
            // other exception all give false.
            return call("POST", sWorker + "/internal/isalive", "").statusCode() == 200;
        } catch (Exception ex) {
            return false;
        }
    }

    static HttpResponse<String> call(String sMethod, String sURL, String sBody) throws Exception {
        // A null body sends no body, as the GET and DELETE calls do. Every request declares a JSON
        // content type.
        final HttpRequest.BodyPublisher aBody = (sBody == null) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(sBody);
        // A new HttpClient is made per call with no request timeout, so send waits until the
        // server answers or the connection fails.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(sURL)).header("Content-Type", "application/json")
            .method(sMethod, aBody).build(), HttpResponse.BodyHandlers.ofString());
    }
}
