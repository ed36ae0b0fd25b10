/*
 * Builds a new StorageHelperServiceImpl on each call. Each helper gets the two injected factories
 * plus the caller's session and folder id, and the factory itself keeps no per-user state.
 */
package com.calralia.office.tools.service.storage.impl;

import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.office.tools.service.config.UserConfigurationFactory;
import com.calralia.office.tools.service.storage.StorageHelperService;
import com.calralia.office.tools.service.storage.StorageHelperServiceFactory;
import com.calralia.session.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates the storage helper of a user's folder.
 */
@RegisteredService(registeredClass=StorageHelperServiceFactory.class)
@Service
public class StorageHelperServiceFactoryImpl implements StorageHelperServiceFactory {

    /**
     * Field-injected by Spring and passed unchanged to every helper that create builds.
     */
    @Autowired
    private IDBasedFileAccessFactory fileFactory;

    @Autowired
    private UserConfigurationFactory userConfigFactory;

    @Override
    public StorageHelperService create(Session session, String folderId) {
        // Nothing is cached, so two calls with the same session and folder give two distinct
        // helpers.
        return new StorageHelperServiceImpl(fileFactory, userConfigFactory, session, folderId);
    }
}
