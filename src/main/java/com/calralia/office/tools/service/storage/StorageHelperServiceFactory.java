package com.calralia.office.tools.service.storage;

import com.calralia.office.tools.annotation.ConcreteService;
import com.calralia.office.tools.service.storage.impl.StorageHelperServiceFactoryImpl;
import com.calralia.session.Session;

/**
 * {@link StorageHelperServiceFactory}
 *
 */
@ConcreteService(clazz=StorageHelperServiceFactoryImpl.class)
public interface StorageHelperServiceFactory {

    /**
     * Creates a new instance of StorageHelperService related the user's drive folder
     */
    public StorageHelperService create(Session session, String folderId);
}
