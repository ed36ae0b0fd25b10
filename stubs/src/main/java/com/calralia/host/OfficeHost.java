// Stand-in for the middleware host program: starts the server from its settings file, in an embedded Felix framework.
package com.calralia.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.calralia.config.ConfigurationService;
import com.calralia.database.JdbcProperties;
import com.calralia.realtime.dispatch.RealtimeDispatcher;
import com.calralia.sessiond.SessiondService;
import com.sun.net.httpserver.HttpServer;

import ch.qos.logback.classic.Level;

public class OfficeHost {

    private static final Logger LOG = LoggerFactory.getLogger(OfficeHost.class);

    /**
     * The activators of the build, in start order: each comes after the bundles whose services it imports.
     * The host services registered in {@link #start(String)} are there before the first one starts.
     */
    static final String[] BUNDLES = {
        "com.calralia.office.tools.jms.osgi.JmsOsgiContextAndActivator",
        "com.calralia.office.dcs.registry.osgi.DcsClientBundleContextAndActivator",
        "com.calralia.office.spellcheck.osgi.SpellCheckBundleContextAndActivator",
        "com.calralia.office.spellchecker.osgi.SpellCheckerActivator",
        "com.calralia.office.templatemgr.osgi.TemplateMgrActivator",
        "com.calralia.office.templatemgr.osgi.TemplateMngrBundleContextAndActivator",
        "com.calralia.office.monitoring.osgi.OfficeMonitoringBundleContextAndActivator",
        "com.calralia.office.tools.service.osgi.ServiceBundleContextAndActivator",
        "com.calralia.office.recentfilelist.osgi.OfficeRecentFileListBundleContextAndActivator",
        "com.calralia.office.fields.osgi.OfficeFieldsBundleContextAndActivator",
        "com.calralia.office.rest.osgi.DocumentRESTActivator",
        "com.calralia.office.hazelcast.serialization.osgi.OfficeHazelcastSerializationBundleContextAndActivator",
        "com.calralia.office.rt2.hazelcast.osgi.RT2HazelcastBundleContextAndActivator",
        "com.calralia.office.hazelcast.osgi.HazelcastOfficeActivator",
        "com.calralia.office.hazelcast.core.osgi.OfficeHazelcastBundleContextAndActivator",
        "com.calralia.office.rt2.core.osgi.RT2CoreBundleContextAndActivator",
        "com.calralia.office.rt2.rest.osgi.RT2RestBundleContextAndActivator",
        "com.calralia.office.documents.access.osgi.DocumentsAccessBundleContextAndActivator",
        "com.calralia.office.backup.osgi.BackupOfficeActivator",
        "com.calralia.office.backup.osgi.OfficeBackupBundleContextAndActivator",
        "com.calralia.office.backup.restore.osgi.OfficeRestoreBundleContextAndActivator",
        "com.calralia.presenter.osgi.PresenterActivator",
        "com.calralia.office.realtime.osgi.RealtimeActivator",
    };

    private final Path storage;
    private final Felix felix;
    private final HttpServer http;
    private final ExecutorService executor;
    private final RealtimeDispatcher realtime;
    private final com.hazelcast.core.HazelcastInstance hazelcast;
    private final org.apache.activemq.broker.BrokerService broker;
    private final HostManagedFileManagement managedFiles;
    final List<BundleActivator> started = new ArrayList<>();
    private final List<Bundle> bundles = new ArrayList<>();
    private boolean stopped;

    public static void main(String[] args) throws Exception {
        OfficeHost host = start(args.length > 0 ? args[0] : "conf/office.properties");
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "office-host-stop"));
        host.felix.waitForStop(0);
    }

    /**
     * Starts the server as the main class does: settings, framework, host services, bundles, AJAX API.
     */
    public static OfficeHost start(String settingsFile) throws Exception {
        return new OfficeHost(new HostConfigurationService(Paths.get(settingsFile)));
    }

    private OfficeHost(HostConfigurationService config) throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.toLevel(config.getProperty("host.log.level"), Level.INFO));
        storage = Files.createTempDirectory("office-host-felix");
        Map<String, String> frameworkConfig = new HashMap<>();
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felix = new Felix(frameworkConfig);
        felix.start();
        ClassPathBundles.setSystemBundle(felix);
        BundleContext context = felix.getBundleContext();

        HostSessiondService sessiond = new HostSessiondService(config);
        context.registerService(ConfigurationService.class, config, null);
        context.registerService(SessiondService.class, sessiond, null);
        context.registerService(com.calralia.timer.TimerService.class, new HostTimerService(), null);
        context.registerService(com.calralia.net.ssl.SSLSocketFactoryProvider.class, () -> {
            try {
                return javax.net.ssl.SSLContext.getDefault();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }, null);
        context.registerService(JdbcProperties.class, new JdbcProperties(), null);
        context.registerService(com.calralia.office.tools.monitoring.Statistics.class, com.calralia.office.tools.monitoring.Statistics.get(), null);
        HostJSlobService jslob = new HostJSlobService();
        context.registerService(com.calralia.jslob.registry.JSlobServiceRegistry.class, jslob, null);
        context.registerService(com.calralia.jslob.JSlobService.class, jslob, null);
        HostFileAccessFactory files = new HostFileAccessFactory(config);
        context.registerService(com.calralia.file.storage.composition.IDBasedFileAccessFactory.class, files, null);
        context.registerService(com.calralia.file.storage.composition.IDBasedFolderAccessFactory.class, files.folders(), null);
        HostCryptoFileAccessFactory crypto = new HostCryptoFileAccessFactory(config);
        context.registerService(com.calralia.file.storage.composition.crypto.CryptoFileAccessFactory.class, crypto, null);
        context.registerService(com.calralia.ajax.requesthandler.crypto.CryptographicServiceAuthenticationFactory.class, crypto, null);
        com.calralia.server.services.ServerServiceRegistry.getInstance().setContext(context);
        // mail and groupware attachments are files under local folders
        com.calralia.mail.MailServletInterface.setRoot(Paths.get(config.getProperty("host.mail.path", "var/mail")).toAbsolutePath().normalize());
        com.calralia.groupware.attach.Attachments.getInstance().setRoot(Paths.get(config.getProperty("host.attachments.path", "var/attachments")).toAbsolutePath().normalize());
        context.registerService(com.calralia.documentconverter.IDocumentConverter.class, new HostDocumentConverter(), null);
        com.calralia.office.filter.ooxml.OperationsFilter.register(context);
        context.registerService(com.calralia.capabilities.CapabilityService.class, new HostCapabilityService(config), null);
        context.registerService(com.calralia.user.UserService.class, new com.calralia.user.UserService() {}, null);
        context.registerService(com.calralia.context.ContextService.class, new com.calralia.context.ContextService() {}, null);
        // realtime: groups of the registered components, reached over /rt
        realtime = new RealtimeDispatcher(sessiond);
        realtime.track(context);
        context.registerService(com.calralia.realtime.cleanup.GlobalRealtimeCleanup.class, realtime, null);
        context.registerService(com.calralia.management.ManagementService.class, new HostManagementService(), null);
        context.registerService(com.calralia.threadpool.ThreadPoolService.class, new com.calralia.threadpool.ThreadPoolService() {}, null);
        managedFiles = new HostManagedFileManagement(Paths.get(config.getProperty("host.managedfiles.dir", System.getProperty("java.io.tmpdir") + "/office-managed-files")),
            config.getIntProperty("host.managedfiles.ttl", 3600) * 1000L);
        context.registerService(com.calralia.filemanagement.ManagedFileManagement.class, managedFiles, null);
        context.registerService(com.calralia.filemanagement.DistributedFileManagement.class, managedFiles, null);
        hazelcast = HostHazelcast.start(config);
        context.registerService(com.hazelcast.core.HazelcastInstance.class, hazelcast, null);
        context.registerService(com.codahale.metrics.MetricRegistry.class, new com.codahale.metrics.MetricRegistry(), null);
        // the JMS broker of the documents queues and topics, which the DCS registry lists
        broker = new org.apache.activemq.broker.BrokerService();
        broker.setBrokerName("office-" + config.getIntProperty("host.jms.port", 61616));
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.addConnector("tcp://127.0.0.1:" + config.getIntProperty("host.jms.port", 61616));
        broker.start();
        broker.waitUntilStarted();

        for (String name : BUNDLES) {
            BundleActivator activator = (BundleActivator) Class.forName(name).getDeclaredConstructor().newInstance();
            try {
                // each activator gets a bundle of its own, so that its services and lookups are told apart
                Bundle bundle = context.installBundle("classpath:" + name, bundleJar(name));
                bundle.start();
                activator.start(bundle.getBundleContext());
                started.add(activator);
                bundles.add(bundle);
                LOG.info("Started bundle {}", name);
            } catch (Exception e) {
                LOG.error("Bundle " + name + " failed to start", e);
            }
        }

        executor = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress(config.getProperty("host.http.address", "127.0.0.1"), config.getIntProperty("host.http.port", 8009)), 0);
        http.createContext("/api/", new AjaxApiHandler(context, sessiond));
        http.createContext("/rt", new RealtimeHandler(realtime, sessiond));
        http.setExecutor(executor);
        http.start();
        LOG.info("AJAX API listening on http://{}:{}/api/", http.getAddress().getHostString(), getPort());
    }

    /**
     * A bundle without classes, named after the activator: its classes come from the class path.
     */
    private static InputStream bundleJar(String name) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, name);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        return new ByteArrayInputStream(jar.toByteArray());
    }

    public BundleContext getBundleContext() {
        return felix.getBundleContext();
    }

    public com.hazelcast.core.HazelcastInstance getHazelcastInstance() {
        return hazelcast;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /**
     * Stops the AJAX API, the bundles in reverse start order and the framework.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        http.stop(0);
        executor.shutdown();
        for (int i = started.size() - 1; i >= 0; i--) {
            BundleActivator activator = started.remove(i);
            try {
                activator.stop(bundles.remove(i).getBundleContext());
                LOG.info("Stopped bundle {}", activator.getClass().getName());
            } catch (Exception e) {
                LOG.error("Bundle " + activator.getClass().getName() + " failed to stop", e);
            }
        }
        hazelcast.shutdown();
        try {
            broker.stop();
            broker.waitUntilStopped();
        } catch (Exception e) {
            LOG.error("JMS broker failed to stop", e);
        }
        managedFiles.stop();
        try {
            felix.stop();
            felix.waitForStop(10000);
        } catch (Exception e) {
            LOG.error("Framework failed to stop", e);
        }
        realtime.stop();
        FileUtils.deleteQuietly(new File(storage.toString()));
        LOG.info("Host stopped");
    }
}
