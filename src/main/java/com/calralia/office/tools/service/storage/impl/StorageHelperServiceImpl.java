/*
 * Works out once, at construction, which capabilities the file storage behind one folder offers.
 * It stores the answers as flags that the five getters return as they are. The constructor opens
 * file access for the session and a user configuration helper, then passes both to
 * impl_setCapabilities. That method queries the storage for the folder's service and account, and
 * a user setting may then override the file-versions flag. Without a session every flag stays
 * false.
 */
package com.calralia.office.tools.service.storage.impl;

import com.calralia.exception.OXException;
import com.calralia.file.storage.FileStorageCapability;
import com.calralia.file.storage.composition.FolderID;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.office.tools.service.config.UserConfigurationFactory;
import com.calralia.office.tools.service.config.UserConfigurationHelper;
import com.calralia.office.tools.service.storage.StorageHelperService;
import com.calralia.session.Session;

import org.springframework.context.annotation.Scope;

/**
 * Prototype scope makes the Spring container build a new instance on each request, so the flags of
 * different folders stay separate.
 */
@Scope("prototype")
public class StorageHelperServiceImpl implements StorageHelperService {
    /**
     * Every flag starts false and keeps that value when no session is given or when a query throws
     * before reaching it.
     */
    boolean efficientRetrieval = false;
    boolean fileVersions = false;
    boolean setCapabilitiesCalled = false;
    boolean supportsPersistenIDs = false;
    boolean ignorableVersion = false;
    boolean supportsExtendedMetaData = false;

    public StorageHelperServiceImpl(IDBasedFileAccessFactory fileFactory, UserConfigurationFactory userConfigFactory, Session session, String folderId) {
        final IDBasedFileAccess fileAccess = (null != session) ? fileFactory.createAccess(session) : null;

        final UserConfigurationHelper confHelper = userConfigFactory.create(session, "io.ox/office", UserConfigurationHelper.Mode.WRITE_THROUGH);
        // Capabilities are queried only when file access exists, but the configuration helper is
        // created even for a null session.
        if (null != fileAccess) impl_setCapabilities(fileAccess, folderId, confHelper);
    }

    @Override
    public boolean supportsEfficientRetrieval() {
        return efficientRetrieval;
    }

    @Override
    public boolean supportsFileVersions() {
        return fileVersions;
    }

    @Override
    public boolean supportsPersistentIDs() {
        return supportsPersistenIDs;
    }

    @Override
    public boolean supportsIgnorableVersion() {
        return ignorableVersion;
    }

    @Override
    public boolean supportsExtendedMetaData() {
        return supportsExtendedMetaData;
    }

    private boolean impl_setCapabilities(IDBasedFileAccess fileAccess, String folderId, UserConfigurationHelper conf) {
        boolean result = false;

        try {
            // Parsing the folder ID yields the service and account that scope every supports query
            // below.
            final FolderID folderIdentifier = new FolderID(folderId);
            final String folderAccountId = folderIdentifier.getAccountId();
            final String folderService = folderIdentifier.getService();

            // The queries run in this order; if one throws, the flags set before it keep their
            // results and the rest stay false.
            efficientRetrieval = fileAccess.supports(folderService, folderAccountId, FileStorageCapability.EFFICIENT_RETRIEVAL);
            fileVersions = fileAccess.supports(folderService, folderAccountId, FileStorageCapability.FILE_VERSIONS);
            supportsPersistenIDs = fileAccess.supports(folderService, folderAccountId, FileStorageCapability.PERSISTENT_IDS);
            ignorableVersion = fileAccess.supports(folderService, folderAccountId, FileStorageCapability.IGNORABLE_VERSION);
            supportsExtendedMetaData = fileAccess.supports(folderService, folderAccountId, FileStorageCapability.EXTENDED_METADATA);

            // the user configuration may switch off the usage of file versions on module level
            final Boolean storageVersion = conf.getBoolean("module/storageFileVersions", null);
            // A present setting overrides the storage answer either way: storage true with setting
            // false gives supportsFileVersions false, while an absent setting keeps true.
            if (null != storageVersion) {
                this.fileVersions = storageVersion.booleanValue();
            }

        } catch (NumberFormatException e) {} catch (OXException e) {}

        return result;
    }
}
