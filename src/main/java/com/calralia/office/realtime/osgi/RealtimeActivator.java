/*
 * Connects the realtime module to the OSGi container. ActivatorBase receives the list of mandatory
 * services, and activate sets up the service lookup before it creates both components, the payload
 * converters and the background processor. deactivate undoes this in reverse order: background
 * processing stops first, then both components shut down, and the static lookup is cleared last.
 */
package com.calralia.office.realtime.osgi;

import com.calralia.ajax.requesthandler.crypto.CryptographicServiceAuthenticationFactory;
import com.calralia.capabilities.CapabilityService;
import com.calralia.config.ConfigurationService;
import com.calralia.conversion.simple.SimplePayloadConverter;
import com.calralia.documentconverter.IDocumentConverter;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.file.storage.composition.IDBasedFolderAccessFactory;
import com.calralia.file.storage.composition.crypto.CryptoFileAccessFactory;
import com.calralia.filemanagement.ManagedFileManagement;
import com.calralia.jslob.JSlobService;
import com.calralia.office.backup.manager.DocumentBackupController;
import com.calralia.office.hazelcast.doc.DocSaveStateDirectory;
import com.calralia.office.realtime.impl.ConnectionBackgroundProcessorManager;
import com.calralia.office.realtime.impl.FailSafeSaveProcessor;
import com.calralia.office.realtime.impl.calc.CalcComponent;
import com.calralia.office.realtime.impl.text.TextComponent;
import com.calralia.office.realtime.tools.JSON2MessageData;
import com.calralia.office.realtime.tools.MessageData2JSON;
import com.calralia.office.recentfilelist.RecentFileListManagerFactory;
import com.calralia.office.tools.logging.LogFactory;
import com.calralia.office.tools.osgi.ActivatorBase;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.realtime.Component;
import com.calralia.sessiond.SessiondService;
import com.calralia.timer.TimerService;

import java.util.List;

import org.slf4j.Logger;

/**
 * Bundle activator of the realtime documents: registers the text and spreadsheet components with the host's realtime
 * framework, the converters of their message payloads, and runs the fail-safe save over the components' connections.
 * Its imports are the services the realtime connections (and the presenter's) look up through the
 * {@link ServiceLookupRegistry}.
 */
public class RealtimeActivator extends ActivatorBase {

    /**
     * Name under which ActivatorBase registers this bundle.
     */
    private static final String SERVICE_NAME = "com.calralia.office.realtime";
    private static final Logger LOG = LogFactory.getSlfLog(RealtimeActivator.class);

    private TextComponent m_textComponent = null;
    private CalcComponent m_calcComponent = null;
    private ConnectionBackgroundProcessorManager m_backgroundProcessor = null;

    public RealtimeActivator() throws Exception {
        super(SERVICE_NAME);
    }

    @Override
    protected void listMandatoryServiceImports(List<Class<?>> lServices) throws Exception {
        lServices.add(ConfigurationService.class);
        lServices.add(TimerService.class);
        lServices.add(SessiondService.class);
        lServices.add(DocSaveStateDirectory.class);
        lServices.add(DocumentBackupController.class);
        lServices.add(IDBasedFileAccessFactory.class);
        lServices.add(IDBasedFolderAccessFactory.class);
        lServices.add(CryptoFileAccessFactory.class);
        lServices.add(CryptographicServiceAuthenticationFactory.class);
        lServices.add(IDocumentConverter.class);
        lServices.add(ManagedFileManagement.class);
        lServices.add(JSlobService.class);
        lServices.add(RecentFileListManagerFactory.class);
        lServices.add(CapabilityService.class);
    }

    @Override
    protected void listOptionalServiceImports(List<Class<?>> lServices) throws Exception {
    }

    @Override
    protected void activate() throws Exception {
        // the components and the background processing look up their services while they are created
        ServiceLookupRegistry.get().registerServiceLookup(this);
        // Services reads through the same registry; deactivate resets it to null.
        Services.setServiceLookup(ServiceLookupRegistry.get());

        // Created with null as their service lookup argument.
        m_textComponent = new TextComponent(null);
        m_calcComponent = new CalcComponent(null);
        registerService(Component.class, m_textComponent);
        registerService(Component.class, m_calcComponent);
        // One converter turns MessageData into JSON and the other turns JSON into MessageData, for
        // the payloads the components send and receive.
        registerService(SimplePayloadConverter.class, new MessageData2JSON());
        registerService(SimplePayloadConverter.class, new JSON2MessageData());

        // Both components are added as connection pools before the fail-safe save processor is
        // registered and started, so it runs over the connections of both.
        m_backgroundProcessor = new ConnectionBackgroundProcessorManager(null);
        m_backgroundProcessor.addConnectionPool(m_textComponent);
        m_backgroundProcessor.addConnectionPool(m_calcComponent);
        m_backgroundProcessor.registerProcessor(new FailSafeSaveProcessor(null));
        m_backgroundProcessor.start();
        LOG.info("Realtime components text and spreadsheet registered");
    }

    @Override
    protected void deactivate() throws Exception {
        if (null != m_backgroundProcessor) {
            // The processor is unregistered and the manager shut down before the components, so
            // background saving has stopped by the time the components shut down.
            m_backgroundProcessor.unregisterProcessor();
            m_backgroundProcessor.shutdown();
            m_backgroundProcessor = null;
        }
        if (null != m_textComponent) {
            m_textComponent.shutdown();
            m_calcComponent.shutdown();
        }
        // Cleared last, after everything that might look up a service has stopped.
        Services.setServiceLookup(null);
    }
}
