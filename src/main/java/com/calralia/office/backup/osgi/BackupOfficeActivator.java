/*
 * Wires the office document backup bundle into OSGi through ActivatorBase. It declares five
 * mandatory service imports and no optional ones. On activation it fetches the document state and
 * resource directories, initializes the distributed file locker and then the backup manager
 * singleton, and publishes that manager as the DocumentBackupController service. Deactivation
 * destroys the manager.
 */
package com.calralia.office.backup.osgi;

import com.calralia.file.storage.composition.IDBasedFolderAccessFactory;
import com.calralia.filemanagement.DistributedFileManagement;
import com.calralia.filemanagement.ManagedFileManagement;
import com.calralia.office.backup.distributed.DistributedManagedFileLocker;
import com.calralia.office.backup.manager.DocumentBackupController;
import com.calralia.office.backup.manager.impl.DocumentBackupManager;
import com.calralia.office.hazelcast.doc.DocumentDirectory;
import com.calralia.office.hazelcast.doc.DocumentResourcesDirectory;
import com.calralia.office.tools.logging.LogFactory;
import com.calralia.office.tools.osgi.ActivatorBase;

import java.util.List;

import org.slf4j.Logger;

public class BackupOfficeActivator extends ActivatorBase {

	//---------------------------------------------------------------------------
	private static final String SERVICE_NAME     = "com.calralia.office.backup";
	private static final Logger LOG              = LogFactory.getSlfLog(BackupOfficeActivator.class);

	//---------------------------------------------------------------------------
	public BackupOfficeActivator() throws Exception {
		super(SERVICE_NAME);
	}

	/**
	 * List all services required by our office backup bundle.
	 */
	@Override
	protected void listMandatoryServiceImports(List<Class<?>> lServices) throws Exception {
		// Only DocumentDirectory and DocumentResourcesDirectory are fetched directly in activate;
		// the other three imports are just declared as required.
		lServices.add(ManagedFileManagement.class);
		lServices.add(DistributedFileManagement.class);
		lServices.add(DocumentDirectory.class);
		lServices.add(DocumentResourcesDirectory.class);
		lServices.add(IDBasedFolderAccessFactory.class);
    }

	/**
	 * List all optional services required by our office backup bundle.
	 */
	@Override
	protected void listOptionalServiceImports(List<Class<?>> lServices) throws Exception {
	}

	//---------------------------------------------------------------------------
	@Override
	protected void activate() throws Exception {
        // Both directories are handed straight to the backup manager's init below.
        DocumentDirectory aDocStateDir = getService(DocumentDirectory.class);
        DocumentResourcesDirectory aDocResDir = getService(DocumentResourcesDirectory.class);
	    // The locker is initialized before the backup manager, and both get a null first argument.
	    DistributedManagedFileLocker.init(null);
	    DocumentBackupManager.init(null, aDocStateDir, aDocResDir);

	    // The registered instance comes from get(), so this line must stay after
	    // DocumentBackupManager.init.
	    registerService(DocumentBackupController.class, DocumentBackupManager.get());

	}

	//---------------------------------------------------------------------------
	@Override
	protected void deactivate() throws Exception {
	    // Destroys the manager that activate initialized.
	    DocumentBackupManager.destroy();
	}

	//---------------------------------------------------------------------------
}
