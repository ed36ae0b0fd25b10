/*
 * Plugs the document REST actions into the OSGi container. The service name goes to ActivatorBase,
 * and the two list hooks declare which services it imports as mandatory and which as optional.
 * activate then builds one DocumentRESTActionFactory and registers it as AJAX module "office", and
 * deactivate shuts that factory down and drops it.
 */
package com.calralia.office.rest.osgi;

import com.calralia.config.ConfigurationService;
import com.calralia.documentconverter.IDocumentConverter;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.file.storage.composition.IDBasedFolderAccessFactory;
import com.calralia.file.storage.composition.crypto.CryptoFileAccessFactory;
import com.calralia.filemanagement.ManagedFileManagement;
import com.calralia.office.rest.DocumentRESTActionFactory;
import com.calralia.office.templatemgr.api.IResourceProvider;
import com.calralia.office.tools.osgi.ActivatorBase;

import java.util.List;

/**
 * OSGi activator that registers the document actions as AJAX module "office".
 */
public class DocumentRESTActivator extends ActivatorBase {

    private static final String AJAX_MODULE_ID = "office";
    private static final String SERVICE_NAME = "com.calralia.office.rest";

    /**
     * Holds a factory only between activate and deactivate and is null otherwise; deactivate
     * relies on that null to do nothing when called without a built factory, or a second time.
     */
    private DocumentRESTActionFactory factory = null;

    public DocumentRESTActivator() throws Exception {
        super(SERVICE_NAME);
    }

    @Override
    protected void listMandatoryServiceImports(List<Class<?>> lServices) throws Exception {
        lServices.add(ConfigurationService.class);
        lServices.add(IDBasedFileAccessFactory.class);
        lServices.add(IDBasedFolderAccessFactory.class);
    }

    @Override
    protected void listOptionalServiceImports(List<Class<?>> lServices) throws Exception {
        // The template resources, document converter, crypto file access, managed files and the
        // OOXML importers and exporters are optional, so code that looks them up must cope with
        // their absence, as ConversionHelper does for the converter.
        lServices.add(IResourceProvider.class);
        lServices.add(IDocumentConverter.class);
        lServices.add(CryptoFileAccessFactory.class);
        lServices.add(ManagedFileManagement.class);
        lServices.add(com.calralia.office.filter.ooxml.docx.Importer.class);
        lServices.add(com.calralia.office.filter.ooxml.xlsx.Importer.class);
        lServices.add(com.calralia.office.filter.ooxml.pptx.Importer.class);
        lServices.add(com.calralia.office.filter.ooxml.docx.Exporter.class);
        lServices.add(com.calralia.office.filter.ooxml.xlsx.Exporter.class);
        lServices.add(com.calralia.office.filter.ooxml.pptx.Exporter.class);
    }

    @Override
    protected void activate() throws Exception {
        factory = new DocumentRESTActionFactory(null);
        registerAJAXModule(factory, AJAX_MODULE_ID, true);
    }

    @Override
    protected void deactivate() throws Exception {
        // Skips shutdown when activate never built the factory, and clears the field so the
        // factory is shut down once.
        if (null != factory) {
            factory.shutdown();
            factory = null;
        }
    }
}
