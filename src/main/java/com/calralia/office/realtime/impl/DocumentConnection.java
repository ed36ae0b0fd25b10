/*
 * Runs the server side of one realtime document session. It tracks the joined clients, who holds
 * edit rights and who has asked for them, queues the operations clients send as message chunks,
 * and writes that queue into the stored file. Each joining client registers its connect data
 * (folder, file, encryption and local storage state) in a user data map. The first joiner creates
 * the file, storage and sync helpers and fixes the version and OSN that later loads are checked
 * against. Edit rights pass through acquireEdit, a prepare-losing timer, an alive timer and
 * canLoseEditRights, which flushes the queue before the handover. flushDocument and
 * failSafeSaveDocument share a save-in-progress counter, snapshot the queue under getSyncAccess,
 * save through OXDocument and then drop only the chunks they saved, while m_connectionStatus is
 * guarded by its own monitor and cloned before it is sent.
 */
package com.calralia.office.realtime.impl;

import com.google.common.base.Optional;
import com.calralia.ajax.requesthandler.crypto.CryptographicServiceAuthenticationFactory;
import com.calralia.documentconverter.IDocumentConverter;
import com.calralia.exception.ExceptionUtils;
import com.calralia.exception.OXException;
import com.calralia.file.storage.DefaultFile;
import com.calralia.file.storage.File;
import com.calralia.file.storage.FileStorageFileAccess;
import com.calralia.file.storage.FileStoragePermission;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFolderAccess;
import com.calralia.file.storage.composition.IDBasedFolderAccessFactory;
import com.calralia.groupware.attach.Attachments;
import com.calralia.groupware.ldap.User;
import com.calralia.log.LogFactory;
import com.calralia.mail.MailServletInterface;
import com.calralia.mail.dataobjects.MailPart;
import com.calralia.office.backup.manager.DocumentBackupController;
import com.calralia.office.backup.restore.RestoreData;
import com.calralia.office.backup.restore.RestoreDocument;
import com.calralia.office.document.BackupFileHelper;
import com.calralia.office.document.DocFileHelper;
import com.calralia.office.tools.doc.DocumentMetaData;
import com.calralia.office.document.ImExportHelper;
import com.calralia.office.document.OXDocument;
import com.calralia.office.filter.api.DocumentProperties;
import com.calralia.office.filter.api.FilterException;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.filter.core.FilterExceptionToErrorCode;
import com.calralia.office.htmldoc.GenericHtmlDocumentBuilder;
import com.calralia.office.imagemgr.Resource;
import com.calralia.office.imagemgr.ResourceHelper;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.tools.message.MessageChunk;
import com.calralia.office.message.MessageHelper;
import com.calralia.office.message.OperationHelper;
import com.calralia.office.realtime.doc.DocumentEventHelper;
import com.calralia.office.realtime.doc.DocumentStateHelper;
import com.calralia.office.realtime.tools.DebugHelper;
import com.calralia.office.realtime.tools.ExtraData;
import com.calralia.office.realtime.tools.MessageData;
import com.calralia.office.realtime.tools.RecentFileListHelper;
import com.calralia.office.tools.common.debug.SaveDebugProperties;
import com.calralia.office.tools.config.UserConfigurationHelper;
import com.calralia.office.tools.directory.DocResourceID;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.doc.ApplicationType;
import com.calralia.office.tools.doc.DocumentFormatHelper;
import com.calralia.office.tools.doc.FileDescriptor;
import com.calralia.office.tools.doc.OXDocumentException;
import com.calralia.office.tools.doc.RecentFileListManager;
import com.calralia.office.tools.doc.Sync;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.error.ExceptionToErrorCode;
import com.calralia.office.tools.files.FileHelper;
import com.calralia.office.tools.files.FolderHelper;
import com.calralia.office.tools.files.StorageHelper;
import com.calralia.office.tools.monitoring.SaveType;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.office.tools.rt.IDUtils;
import com.calralia.office.tools.session.SessionUtils;
import com.calralia.office.tools.user.AuthorizationCache;
import com.calralia.office.tools.user.UserData;
import com.calralia.office.tools.user.UserDataManager;
import com.calralia.office.tools.user.UserHelper;
import com.calralia.realtime.Asynchronous;
import com.calralia.realtime.packet.ID;
import com.calralia.realtime.packet.Message;
import com.calralia.realtime.packet.Stanza;
import com.calralia.realtime.payload.PayloadElement;
import com.calralia.realtime.payload.PayloadTree;
import com.calralia.realtime.payload.PayloadTreeNode;
import com.calralia.realtime.util.ActionHandler;
import com.calralia.realtime.util.Duration;
import com.calralia.realtime.util.ElementPath;
import com.calralia.server.ServiceLookup;
import com.calralia.server.services.ServerServiceRegistry;
import com.calralia.session.Session;
import com.calralia.sessiond.SessiondService;
import com.calralia.timer.ScheduledTimerTask;
import com.calralia.timer.TimerService;
import com.calralia.tools.encoding.Base64;
import com.calralia.tools.filename.FileNameTools;
import com.calralia.tools.session.ServerSession;
import com.calralia.tx.TransactionAwares;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NotThreadSafe
public abstract class DocumentConnection extends Connection {
    private static final Log LOG = LogFactory.getLog(DocumentConnection.class);

    protected final static long ACTIONS_UNTIL_FORCE_UPDATE = 20;
    /**
     * Only the starting value of m_nMaxTimeForNonRespondingEditClient; the constructor always
     * overwrites it with a value derived from configuration.
     */
    private static final int DEFAULT_MAX_TIME_FOR_SENDINGLASTACTIONS = 20000;
    /**
     * Upper bound, in milliseconds, that flushDocument and impl_copyDocument wait for a running
     * save before they give up with a busy or save-in-progress error.
     */
    private static final int WAIT_FOR_SAVEINPROGRESS_LOCK = 5*1000;         // 5 seconds
    /**
     * Upper bound, in milliseconds, that acquireEdit waits for a running save. If the save is
     * still running after this, the request is declined instead of blocking the edit-rights
     * handover.
     */
    private static final int WAIT_FOR_SAVEINPROGRESS_EDITRIGHTS = 2*5*1000; // 10 seconds

    /**
     * Derived once from the connection ID in the constructor and never changed afterwards.
     */
    private final String m_resourceID;
    /**
     * Null until the first onJoin with a valid resource. onJoin(id, stanza) throws while it is
     * still null, so later handlers can rely on it being set.
     */
    private DocFileHelper m_fileHelper = null;
    /**
     * Written only through setLastKnownMetaData. It is read for the file name on sign-off and
     * restore, replaced on rename while keeping the lock fields, and handed to the backup-file
     * permission check.
     */
    private DocumentMetaData m_lastKnownMetaData = null;
    /**
     * Built from the first valid joiner's session and folder. The save paths use it, and
     * flushDocumentAndSetCreateVersion asks it whether the storage keeps file versions.
     */
    private StorageHelper m_storageHelper = null;
    private ResourceManager m_resourceManager = null;

    /**
     * One-shot timer that runs PrepareLosingEditRightsTimeoutRunnable when the editor does not
     * give up edit rights in time.
     */
    private ScheduledTimerTask m_prepareLosingEditRightsTimer = null;
    /**
     * One-shot timer that completes a switch for the new editor if the flush in canLoseEditRights
     * takes too long.
     */
    private ScheduledTimerTask m_completeSwitchingEditRightsTimer = null;
    /**
     * Fixed-rate timer that checks whether a non-responding editor has exceeded its alive timeout.
     */
    private ScheduledTimerTask m_aliveTimeoutTimer = null;

    /**
     * Kept so cancelCompleteEditRightsTimer can mark the pending runnable complete before it
     * cancels the timer.
     */
    private CompleteEditRightsTimeoutRunnable m_completeEditRightsRunnable = null;
    /**
     * Kept so needMoreTime can reset the countdown when the editor sends an alive message. Null
     * when no switch is pending.
     */
    private AliveTimeoutRunnable m_aliveTimeoutRunnable = null;

    /**
     * Shared state of editor, requester, active users and OSN numbers. Code synchronizes on this
     * object itself, nested inside getSyncAccess where both locks are needed, and hands only
     * clones to clients.
     */
    private final ConnectionStatus m_connectionStatus = new ConnectionStatus();
    /**
     * Created on the first valid join. In this class every access holds getSyncAccess.
     */
    private Sync m_syncStatus = null;

    /**
     * Pending operations not yet written to the file, in arrival order. onDispose sets it to null,
     * which is why the accessors check for null.
     */
    private ArrayList<MessageChunk> m_messageChunkList = new ArrayList<MessageChunk>();
    /**
     * Taken from the first join that names an application. It stays fixed once set to anything
     * other than APP_NONE.
     */
    private ApplicationType m_appType = ApplicationType.APP_NONE;
    /**
     * Overwritten by every join from its connect data. Together with isModified it decides whether
     * onDispose deletes the file.
     */
    private boolean m_newDocLoaded = false;
    /**
     * True until a save succeeds. It is set back to true on first join, and after an edit-rights
     * flush when the storage keeps versions. The synchronized accessors use this instance's
     * monitor.
     */
    private boolean m_createVersion = true;
    /**
     * Set once a join supplies an authentication code. It is passed to every save and to the
     * backup-file check, and it turns off restore for the whole connection.
     */
    private boolean m_encryptDocument = false;
    private boolean m_debugOperations = false;
    /**
     * Debug slow-save mode. It is only true when debug operations are on as well, and it makes
     * each save build SaveDebugProperties.
     */
    private boolean m_slowSave = false;
    /**
     * Governs every backup controller call and the restore fallback in flushDocument. An encrypted
     * join switches it off.
     */
    private boolean m_restoreDocEnabled = true;
    /**
     * Set by a rename. Once true, onDispose keeps a newly created document instead of deleting it.
     */
    private final AtomicBoolean m_modified = new AtomicBoolean(false);
    /**
     * Slow-save delay in milliseconds; the constructor multiplies the configured seconds by 1000.
     */
    private int m_slowSaveTime = 0;
    private int m_nMaxTimeForSendingLastActions = 60000;
    private int m_nMaxTimeForNonRespondingEditClient = DEFAULT_MAX_TIME_FOR_SENDINGLASTACTIONS;
    private int m_nAliveCheckTime = 1000;
    /**
     * Set after a fail-safe save reports that a backup file was written. From then on the welcome
     * message skips the backup write-permission check for the editor.
     */
    private final AtomicBoolean m_bBackupFileWritten = new AtomicBoolean();

    /**
     * Maps each client ID to the UserData parsed from its connect data. Entries are added on join
     * and removed when the client leaves.
     */
    private final UserDataManager userDataManager = new UserDataManager();
    /**
     * Non-null while an asynchronous rename thread runs. That blocks edit-rights changes and a
     * second rename, and completeAsyncRename clears it at the end under getSyncAccess.
     */
    private FlushDocumentRenameRunnable asyncFlushDocRunnable = null;

    /**
     * Set in firstJoined. checkAndUpdateDocumentState consumes it with getAndSet(null), so only
     * one load fixes the document state; handleLocalStorageLoading compares against it before
     * then.
     */
    private final AtomicReference<ID> firstJoinedClient = new AtomicReference<ID>();

    /**
     * Looked up once in the constructor and used for every restore registration and update.
     */
    private final DocumentBackupController backupController;

    /**
     * Built from context, resource and the file's last-modified time by the first load. It keys
     * all backup controller calls and restore saves.
     */
    private DocRestoreID restoreID = null;
    /**
     * Set only when tryToRestoreDocument wrote the document fully or partially. It is sent in
     * hang-ups and in the sign-off message.
     */
    private RestoreData restoredData = null;

    /**
     * The service lookup argument is ignored and null is passed to the superclass. Timeouts, debug
     * flags and restore mode are read from configuration here, before any client joins.
     */
    public DocumentConnection(ServiceLookup serviceLookupDEPRECATED, ID id, ActionHandler handler, String componentID) {
        super(null, id, handler, componentID);
        LOG.trace("RT connection: DocumentConnection created: " + id.toString());

        m_resourceManager = new ResourceManager();
        // Configured in seconds, with a default of 20.
        m_nMaxTimeForSendingLastActions = getConfigurationService().getIntProperty("io.ox/office//module/switchingEditRightsTimeout", 20);
        // we multiply the specified timeout by a factor of 3
        m_nMaxTimeForSendingLastActions *= 3000;
        // Worked example with the default 20 seconds: the last-actions timeout becomes 20 × 3000 =
        // 60000 ms, and the non-responding timeout is one third of it, 20000 ms.
        m_nMaxTimeForNonRespondingEditClient = (m_nMaxTimeForSendingLastActions / 3);
        // With the example above the alive check runs every 20000 / 10 = 2000 ms, so a silent
        // editor is checked about ten times before its timeout.
        m_nAliveCheckTime  = (m_nMaxTimeForNonRespondingEditClient / 10);
        m_debugOperations = getConfigurationService().getBoolProperty("io.ox/office//module/debugoperations", false);
        // Either setting turns debug operations on, because the second value is OR-ed into the
        // first.
        m_debugOperations |= getConfigurationService().getBoolProperty("io.ox/office//module/debugavailable", false);
        // Uses a non-short-circuit AND, so slow save stays off unless debug operations are also
        // enabled.
        m_slowSave = (getConfigurationService().getBoolProperty("io.ox/office//module/debugslowsave", false) & m_debugOperations);
        m_slowSaveTime = getConfigurationService().getIntProperty("io.ox/office//module/debugslowsavetime", 0) * 1000;
        m_restoreDocEnabled = getConfigurationService().getBoolProperty("io.ox/office//module/documentRestoreEnabled", true);
        m_resourceID = IDUtils.getResourceId(id);
        backupController = ServiceLookupRegistry.get().getService(DocumentBackupController.class);

        // set createVersion to true to put a version on the first save (normally set to false after the first save)
        setCreateVersion(true);
    }

    /**
     * Only a client that is a member and that went through onJoin(id, stanza) counts as known,
     * because user data exists only after that call.
     */
    protected boolean isValidIDAndKnownUser(ID id) {
        return (null != id) && isMember(id) && hasUserData(id);
    }

    @Override
    protected void firstJoined(ID id) {
        super.firstJoined(id);

        LOG.debug("RT connection: First client joined RT connection: " + (isValidID(id) ? id.toString() : "n/a"));
        LOG.debug("RT connection: Thread Id = " + String.valueOf(getCreateThreadId()));

        // set createVersion to true if the first client joins
        setCreateVersion(true);
        m_resourceManager.lockResources(true);
        firstJoinedClient.set(id);

        // Re-applies the global save state whenever the superclass reports it as set.
        if (isGlobalSaveStateSet()) {
            setGlobalSaveState();
        }
    }

    @Override
    protected void onJoin(ID id) {
        super.onJoin(id);

        int curClientCount = 0;
        LOG.debug("RT connection: Client joined: " + (isValidID(id) ? id.toString() : "") );

        checkForDisposed();
        checkForThreadId("onJoin");

        ServerSession session = null;

        try {
            session = id.toSession();
        }
        catch(OXException e) {
            LOG.error("Cannot retrieve a valid session from the client - exception caught", e);
            // Without a session the join is refused by an unchecked exception, so the client is
            // never added to the active users.
            throw new RuntimeException("Cannot add user without valid session");
        }

        synchronized(m_connectionStatus) {
            try {
                // add the ID object name and full name of the joining user
                int userId = SessionUtils.getUserId(session);
                String displayName = UserHelper.getFullName(session.getUser());
                boolean guest = session.getUser().isGuest();
                m_connectionStatus.addActiveUser(id.toString(), displayName, userId, guest, new JSONObject());
            }
            catch (Exception e) {
                LOG.error("RT connection: onJoin catches exception while retrieving session from joining user ID. " , e);
            }

            curClientCount = m_connectionStatus.getActiveClients();

            if (LOG.isDebugEnabled()) {
                LOG.debug("RT connection: Number of current clients = " + String.valueOf(curClientCount));
                DebugHelper.debugLogActiveClients(LOG, m_connectionStatus);
            }
        }
    }

    @Override
    protected void onJoin(ID id, Stanza stanza) {
        super.onJoin(id, stanza);

        checkForDisposed();
        checkForThreadId("onJoin");

        UserData userData = null;
        Session session = MessageHelper.getServerSession(null, stanza, null, id);
        JSONObject connectData = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "connectData"), true);

        if (null != session && null != connectData) {
            ConnectDataHelper connectDataHelper = new ConnectDataHelper(connectData);

            int nOperationStateNumber = -1;
            // The OSN from the connect data is used only for a fast-empty join, and otherwise
            // stays -1. Either way it reaches the status only on the join that creates the
            // helpers.
            final boolean fastEmpty = connectData.optBoolean("fastEmpty");

            if (fastEmpty) {
                nOperationStateNumber = connectData.optInt("osn");
            }

            // setup the file helper instance on first join
            if ((null == m_fileHelper) && connectDataHelper.hasValidResource()) {
                m_fileHelper = new DocFileHelper(getServices());
                m_syncStatus = new Sync(LOG, connectDataHelper.getFolderId(), connectDataHelper.getFileId());
                m_storageHelper = new StorageHelper(getServices(), session, connectDataHelper.getFolderId());
                m_connectionStatus.setOperationStateNumber(nOperationStateNumber);
            }

            // optString with a null default lets stringToEnum see null when the client sends no
            // application.
            final ApplicationType app = ApplicationType.stringToEnum(connectData.optString("app", null));

            // remember application type on first join
            if (ApplicationType.APP_NONE == m_appType) {
                m_appType = app;
            }

            // Every join overwrites this flag, so the last joiner's value is what onDispose and
            // the save paths see.
            m_newDocLoaded = connectData.optBoolean("newDocument");

            String encryptionInfo  = "";
            final String authCode = connectData.optString("auth_code");

            // A non-empty authentication code means the document is encrypted. The key is cached
            // for the user and file, and the encryption info is stored in that user's UserData.
            if ((null != authCode) && (authCode.length() > 0)) {
                final CryptographicServiceAuthenticationFactory aCryptAuthFactory = ServiceLookupRegistry.get().getService(CryptographicServiceAuthenticationFactory.class);

                if (null == aCryptAuthFactory) {
                    LOG.error("RT connection: Cannot get mandatory service CryptographicServiceAuthenticationFactory: " + id.toString());
                    // Without the crypto service an encrypted document cannot be read, so the join
                    // is aborted.
                    throw new RuntimeException("Cannot initialize guard access, file cannot be read!!");
                }

                try {
                    AuthorizationCache.addPersistentKey(id.getContext().toString(), id.getUser().toString(), connectDataHelper.getFileId(), authCode);
                    encryptionInfo = aCryptAuthFactory.createAuthenticationFrom(session, authCode);
                    m_encryptDocument = true;
                    // don't support document restore mode for encrypted documents
                    m_restoreDocEnabled = false;
                }
                catch(OXException e) {
                    LOG.error("RT connection: Not able to retrieve encryption info from CryptographicServiceAuthenticationFactory: " + id.toString(), e);
                    throw new RuntimeException("Cannot initialize guard access, file cannot be read!!");
                }
            }

            // Local storage version and OSN are recorded only when the client sent valid cache
            // data. isLocalStorageLoadPossible later compares them with the stored document.
            if (connectDataHelper.hasValidLocalStorageData()) {
                userData = new UserData(connectDataHelper.getFolderId(), connectDataHelper.getFileId(), connectDataHelper.getOldRTId(),
                    connectDataHelper.getSessionId(), id, fastEmpty, encryptionInfo, connectDataHelper.getLocalStoragVersion(), connectDataHelper.getLocalStorageOSN());
            }
            else {
                userData = new UserData(connectDataHelper.getFolderId(), connectDataHelper.getFileId(), connectDataHelper.getOldRTId(),
                    connectDataHelper.getSessionId(), id, fastEmpty, encryptionInfo);
            }

            // add user data to user manager
            setUserData(id, userData);
        }

        // Runs after the user data was stored. It throws for every join as long as no join has
        // supplied a valid resource, including joins without a session or connect data.
        if (null == m_fileHelper) {
            LOG.error("RT connection: Invalid resource, connection NOT established for resource-id: " + id.toString());
            throw new RuntimeException("Invalid resource detected, not able to initialize Connection instance!");
        }

        LOG.debug("RT connection: onJoin called for document: " + DebugHelper.getDocumentFolderAndFileId(userData)
            + ", identity: " + getIdentity());
    }

    /**
     * Add the specified id and user data to the user data manager
     */
    private void setUserData(ID id, UserData userData) {
        this.userDataManager.addUser(id, userData);
    }

    /**
     * Remove the user data for the specified id
     *
     * @param id
     */
    protected void removeUserData(ID id) {
        this.userDataManager.removeUser(id);
    }

    /**
     * Return the user data for the specified id or null
     * if there is no entry with this id.
     *
     * @param id
     * @return
     */
    protected final UserData getUserData(ID id) {
        return this.userDataManager.getUserData(id);
    }

    /**
     * Return true if there is user date available
     * for the specified id, otherwise false.
     *
     * @param id
     * @return
     */
    protected boolean hasUserData(ID id) {
        return this.userDataManager.hasUserData(id);
    }

    /**
     * check if the session id is accessible from the session service
     */
    protected boolean isSessionIdAccessbile(final String sessionId) {
        // Any failure, including a missing session service, is treated as an inaccessible session.
        boolean ok = false;

        try {
            SessiondService sessiondService = ServerServiceRegistry.getInstance().getService(SessiondService.class, true);
            Session session = sessiondService.getSession(sessionId);
            ok = (null != session);
        }
        catch (Exception e) {} // NOPMD
        return ok;
    }

    @Override
    protected void beforeLeave(ID id) {
        super.beforeLeave(id);

        if ((null != m_fileHelper) && isValidID(id)) {
            final String uid = id.toString();
            boolean timeout = false;

            synchronized(m_connectionStatus) {
                // The inactivity is read under the status lock, because the inactivity notice
                // handler updates it concurrently.
                timeout = (m_connectionStatus.getDurationOfInactivity(uid) >= ConnectionStatus.INACTIVITY_TRESHOLD_TIME);
            }

            if (timeout) {
                DocumentEventHelper.addTimeoutEvent(m_fileHelper);
            } else {
                DocumentEventHelper.addCloseEvent(m_fileHelper);
            }

            final UserData userData = getUserData(id);

            if (null != userData) {
                if (StringUtils.isNotEmpty(userData.getEncryptionInfo())) {
                    AuthorizationCache.removePersistentKey(id.getContext(), id.getUser(), userData.getFileId());
                }
            }
        }
    }

    @Override
    protected void onLeave(ID id) {
        super.onLeave(id);

        final UserData userData = getUserData(id);

        if (null != userData) {
            LOG.debug("RT connection: onLeave called for document: " + DebugHelper.getDocumentFolderAndFileId(userData.getFolderId(), userData.getFileId()) + ", identity: " + getIdentity());
            LOG.debug("RT connection: Client " + id.toString() + " leaving => Flushing operations");
        }

        checkForDisposed();

        impl_handleClientLeaves(id);
    }

    @Override
    protected void onLeave(ID id, Stanza stanza) {
        super.onLeave(id, stanza);

        checkForDisposed();
    }

    /**
     * Tears the connection down in a fixed order. It marks itself disposed first so that
     * checkForDisposed stops other handlers, unlocks resources, deregisters from restore, deletes
     * an untouched new document and drops the queue and resource manager.
     */
    protected void onDispose(ID id) throws OXException {
        setDisposed(); // prevent any other access to this instance

        final ResourceManager resourceManager = getResourceManager();

        if (null != resourceManager) {
            // unlock external resources
            resourceManager.lockResources(false);
        }

        // remove document from save state file
        removeDocumentState();

        // remove temporary document file
        try {
            final Session session = id.toSession();
            final UserData userData = getUserData(id);

            // Deletes the file only when this connection created a new document and no rename
            // marked it modified. Any failure is only logged.
            if ((null != session) && m_newDocLoaded && !isModified()) {
                FileHelper.deleteFile(FileHelper.getFileAccess(getServices(), session), userData.getFileId(), true);
            }
        }
        catch(Exception e) {
            LOG.error("RTconnection: Exception caught trying to delete temporary document file", e);
        }

        synchronized(getSyncAccess()) {
            // After this the accessors see a null queue: the counts read 0 and
            // addMessageChunkToQueue returns false.
            m_messageChunkList = null;
            m_resourceManager = null;
        }
    }

    /**
     * Cancels both edit-rights timers and clears any pending requester under the status lock, so
     * no timer can hand edit rights over after disposal.
     */
    protected void impl_resetConnectionStatusOnDispose() {
        ConnectionStatus connectionStatus = getConnectionStatus();

        synchronized(connectionStatus) {
            cancelAliveTimeoutTimer();
            cancelPrepareLosingEditRightsTimer();
            connectionStatus.setWantsEditRightsUser("", "");
        }
    }

    /**
     * A fast-empty load gets a welcome message with no operations at all.
     */
    protected Stanza impl_provideSimpleWelcomeMessageForFastEmpty(final ID onBehalfOf, final ServerSession serverSession, final OXDocument oxDocument) {
        return impl_createSimpleWelcomeMessage (onBehalfOf, serverSession, oxDocument, new JSONObject());
    }

    /**
     * For a client that loads from its local cache, only the queued chunks are sent as actions;
     * the stored operations are left out.
     */
    protected Stanza impl_provideSimpleWelcomeMessageForLocalStorageLoading(final ID onBehalfOf, final ServerSession serverSession, final OXDocument oxDocument) {
        JSONObject operations = new JSONObject();

        synchronized(getSyncAccess()) {
            OperationHelper.appendOperationChunks(operations, m_messageChunkList, false);
        }

        JSONObject actionData = new JSONObject();

        try {
            synchronized(getSyncAccess()) {
                // put converted message chunk list
                if (!operations.isEmpty()) {
                    actionData.put("actions", new JSONArray().put(operations));
                }
            }
        }
        catch (JSONException e) {
            LOG.error("RT connection: Error adding operations to JSON", e);
            return impl_createErrorMessage4WelcomeMessage(onBehalfOf, ErrorCode.LOADDOCUMENT_FAILED_ERROR, getConnectionStatusClone());
        }

        return impl_createSimpleWelcomeMessage(onBehalfOf, serverSession, oxDocument, actionData);
    }

    /**
     * Shared by the fast-empty and local storage welcomes. It updates the sync info and lock
     * state, adds the file to the recent list and answers on the getactions channel with syncLoad
     * set.
     */
    private Message impl_createSimpleWelcomeMessage(final ID onBehalfOf, final ServerSession serverSession, final OXDocument oxDocument, final JSONObject aOpsObject) {
        final DocumentMetaData docMetaData = oxDocument.getDocumentMetaData();
        ErrorCode errorCode = ErrorCode.NO_ERROR;
        final int documentOSN = oxDocument.getUniqueDocumentId();

        // prepare sync status
        synchronized(getSyncAccess()) {
            // The sync status carries the document OSN and file version, so the client can compare
            // them with its own state.
            m_syncStatus.updateDocmentOSN(documentOSN);
            m_syncStatus.updateFileVersion(null != docMetaData ? docMetaData.getVersion() : null);

            if ((null != m_fileHelper) && (null != docMetaData)) {
                synchronized(m_connectionStatus) {
                    // The document counts as locked whenever a lock expiry date is present,
                    // regardless of who holds the lock.
                    m_connectionStatus.setLockState(docMetaData.getLockedUntil() != null);
                    m_connectionStatus.setLockedByUser(docMetaData.getLockedByUser());
                    m_connectionStatus.setLockedByUserId(docMetaData.getLockedByUserId());
                }
            }
        }

        // prepare extra data
        final ExtraData extraData = new ExtraData(LOG, "impl_createWelcomeMessage");

        synchronized(getSyncAccess()) {
            extraData.setProperty("clientId", onBehalfOf.toString());
            extraData.setProperty("syncInfo", m_syncStatus.toJSON());
        }

        impl_addToRecentFileList(oxDocument.getDocumentMetaData(), serverSession);

        // return connection status
        final ConnectionStatus connectionStatus = getConnectionStatusClone();
        connectionStatus.setSyncLoad(true);

        // prepare welcome message
        final MessageData messageData = new MessageData(new MessageChunk(aOpsObject, getId()), connectionStatus, MessageHelper.finalizeJSONResult(errorCode, null, extraData.getJSON()));
        final Message welcomeMessage = new Message();
        welcomeMessage.setFrom(getId());
        welcomeMessage.setSelector(getStamp(onBehalfOf));
        welcomeMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
            new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "getactions")).build()));

        return welcomeMessage;
    }

    /**
     * Decides whether the client may load from its local cache. For the first joined client it
     * also takes that cache's OSN as the server OSN, so it must run before
     * checkAndUpdateDocumentState clears firstJoinedClient.
     */
    protected boolean handleLocalStorageLoading(final OXDocument oxDoc, final ID id, final UserData userData) {
        final boolean canLoadViaLocalStorage =  isLocalStorageLoadPossible(oxDoc, userData);

        if (canLoadViaLocalStorage) {
            final ID firstClientId = firstJoinedClient.get();

            if (null != firstClientId && firstClientId.equals(id)) {
                synchronized(m_connectionStatus) {
                    m_connectionStatus.setOperationStateNumber(userData.getLocalStorageOSN());
                }
            }
        }
        return canLoadViaLocalStorage;
    }

    /**
     * Example: stored document OSN 42 and version "3", against a cache with OSN 42 and version
     * "3", gives true. An OSN of 41, an empty stored version or a rescue document gives false.
     */
    private boolean isLocalStorageLoadPossible(final OXDocument oxDoc, final UserData userData) {
        Validate.notNull(oxDoc);
        Validate.notNull(userData);

        final String localStorageVersion = userData.getLocalStorageVersion();
        final long   localStorageOSN     = userData.getLocalStorageOSN();
        final String docVersion          = oxDoc.getVersion();
        final long   docOSN              = oxDoc.getUniqueDocumentId();

        // don't allow offline loading for rescue documents
        return  (!oxDoc.isRescueDocument() &&                      // Don't allow loading rescue document from cache
                ( (docOSN == localStorageOSN) &&                   // document version and osn must match what we have in the http cache
                 (!StringUtils.isEmpty(docVersion) &&
                  docVersion.equals(localStorageVersion)))) ;
    }

    /**
     * The next flush runs as the current editor. The method returns null when nobody edits, and
     * callers then fall back to the requester or skip the flush.
     */
    private ID impl_getCreatorForNextFlush() {
        ID creator = null;
        String currentEditUserId = "";

        synchronized(m_connectionStatus) {
            currentEditUserId = m_connectionStatus.getCurrentEditingUserId();
        }
        if (StringUtils.isNotEmpty(currentEditUserId)) {
            creator = new ID(currentEditUserId);
        }

        return creator;
    }

    /**
     * Removes the leaver from the active users and clears it as requester. If the leaver was the
     * editor, any pending requester becomes editor at once and both edit-rights timers are
     * stopped.
     */
    private void impl_handleClientLeaves(ID id) {
        int curClientCount = 0;
        ConnectionStatus connectionStatus = null;
        String wantsEditRightsUser = "";
        String currentEditUser = "";

        if (isDisposed()) {
            return;
        }

        synchronized(m_connectionStatus) {
            // determine number of clients before updating active users
            curClientCount = m_connectionStatus.getActiveClients();

            if (curClientCount > 0) {
                try {
                    boolean removeUserStatus = m_connectionStatus.removeActiveUser(id.toString());

                    if (LOG.isDebugEnabled() && removeUserStatus) {
                        LOG.debug("RT connection: onLeave removed this active user:" + id.toString());
                    }
                }
                catch(JSONException e) {
                    LOG.error("RT connection: onLeave catches JSON exception while removing active user", e);
                }

                // The count is read again after removal. This value decides whether anyone is left
                // to receive the status update.
                curClientCount = m_connectionStatus.getActiveClients();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("RT connection: Number of current clients = " + String.valueOf(curClientCount));
                    DebugHelper.debugLogActiveClients(LOG, m_connectionStatus);
                }
            }
            wantsEditRightsUser = m_connectionStatus.getWantsEditRightsUserId();
            currentEditUser = m_connectionStatus.getCurrentEditingUserId();

            if ((StringUtils.isNotEmpty(wantsEditRightsUser))) {
                ID wantsEditRightsUserId = new ID(wantsEditRightsUser);

                // IDs are compared as ID objects, not as strings, so the comparison follows
                // ID.equals.
                if (wantsEditRightsUserId.equals(id)) {
                    // reset any switch edit rights wish if this user was preparing to switch edit rights
                    m_connectionStatus.setWantsEditRightsUser("", "");
                    LOG.debug("RT connection: Wants to edit client: " + wantsEditRightsUser + " leaving, reset wantsEditRightsUser");
                }
            }
            if ((StringUtils.isNotEmpty(currentEditUser))) {
                ID currentEditUserId = new ID(currentEditUser);

                if (currentEditUserId.equals(id)) {
                    // the leaving client was the editor, reset the editor
                    m_connectionStatus.setCurrentEditingUser("", "");
                    LOG.debug("RT connection: Editor " + currentEditUser + " leaving, reset editor");

                    if (StringUtils.isNotEmpty(wantsEditRightsUser)) {
                        // determine if someone wants edits rights and stop timers if that was the case
                        LOG.debug("RT connection: Editor " + currentEditUser + " left, set wantsEditRightUser " + wantsEditRightsUser + " as new editor");
                        // The requester is promoted straight to editor, without the usual flush,
                        // because the editor who would flush has already left.
                        m_connectionStatus.setCurrentEditingUser(wantsEditRightsUser, m_connectionStatus.getWantsEditRightsUserName());
                        m_connectionStatus.setWantsEditRightsUser("", "");
                        cancelAliveTimeoutTimer();
                        cancelPrepareLosingEditRightsTimer();
                    }
                }
            }

            // The clone is taken while still holding the lock, so the relayed status matches the
            // changes made above.
            connectionStatus = m_connectionStatus.clone();
        }

        removeUserData(id);

        // relay connection status
        if (curClientCount > 0) {
            // Sent only when clients remain, and never to the leaver.
            updateClientsExceptSender(new MessageData(null, connectionStatus), id);
        }
    }

    /**
     * Edit rights on join depend only on write permission for the file. The folder ID is not
     * consulted.
     */
    private boolean impl_canUserAccessFile(final Session session, final String folderId, final String fileId, final int userId) {
        return FileHelper.canWriteToFile(getServices(), session, userId, fileId);
    }

    /**
     * Decides on join whether the new client becomes editor. An explicit writeAccess overrides the
     * permission check. A failed session lookup returns without any update, and with more than one
     * client the finally block always relays the new status.
     */
    protected void impl_handleEditRights(ID newId, Boolean writeAccess) {
        boolean joiningClientReceivesEditRights = false;
        boolean forceSwitch = false;
        int curClientCount = 0;
        int newUserId = -1;
        UserData userData = null;

        Session session = null;
        try {
            session = newId.toSession();
        }
        catch (Exception e) {
            LOG.warn("Exception while trying to retrieve session from user. Cannot determine edit rights for document.", e);
            // fatal error, couldn't retrieve session from newclient
            return;
        }

        try {
            userData = getUserData(newId);
        }
        catch (Exception e) {
            LOG.warn("Exception while trying to retrieve join data", e);
        }

        try {
            newUserId = IDUtils.getUserIdFromRealTimeId(newId);
        }
        catch(Exception e) {
            LOG.error("Exception while trying to determine user id from rt-id", e);
        }

        try {
            synchronized(m_connectionStatus) {
                String wantsEditRightsUser = m_connectionStatus.getWantsEditRightsUserId();
                String currentEditUser = m_connectionStatus.getCurrentEditingUserId();
                String oldUserId = "";
                // A client that rejoins under a new ID carries its previous realtime ID. That old
                // entry is disabled in the active users so it does not appear twice.
                String oldUserUuid = userData.getOldRTId();

                // retrieve the current number of clients
                curClientCount = m_connectionStatus.getActiveClients();

                if (StringUtils.isNotEmpty(oldUserUuid)) {
                    try {
                        oldUserId = getRealtimeID(oldUserUuid, session).toString();
                        if (StringUtils.isNotEmpty(oldUserId)) {
                            // disable the old user in the active users map
                            m_connectionStatus.disableActiveUser(oldUserId);
                        }
                    }
                    catch (Exception e) {} // NOPMD
                }

                // Case one: the joiner is the only client, and gets edit rights whenever it may
                // write.
                if ((1 == curClientCount) && isValidID(newId)) {
                    // if we have only one client give him current write permission
                    joiningClientReceivesEditRights = impl_determineWriteAccess(writeAccess, session, userData, newUserId);
                }
                else if (ConnectionStatus.isEmptyUser(currentEditUser) && ConnectionStatus.isEmptyUser(wantsEditRightsUser)) {
                    // if no user is currently editing and no other user wants the edit rights currently
                    // determine if we give this user edit rights or not
                    joiningClientReceivesEditRights = impl_determineWriteAccess(writeAccess, session, userData, newUserId);
                }
                else if (ConnectionStatus.isEmptyUser(wantsEditRightsUser)) {
                    // old user has re-joined, only updating user list and do not complete switch of edit rights
                    try {
                        if (StringUtils.isNotEmpty(currentEditUser)) {
                            final int editorUserId = m_connectionStatus.getUserId(currentEditUser);
                            final int joiningUserId = IDUtils.getUserIdFromRealTimeId(newId);
                            // we have to do have a switch edit rights here, if the user Ids match
                            // and the current editor is the old rt-id of the joining client
                            if ((editorUserId == joiningUserId) && (currentEditUser.equalsIgnoreCase(oldUserId))) {
                                joiningClientReceivesEditRights = impl_determineWriteAccess(writeAccess, session, userData, newUserId);
                                // set switch edit rights to true here, because we want to skip any synchronization with the current editor
                                forceSwitch = true;
                            }
                        }
                    } catch (Exception e) {} // NOPMD
                }
            }

            if (joiningClientReceivesEditRights) {
                try {
                    // called first by onJoin, so the client gets his edit rights
                    acquireEdit(null, newId, true, forceSwitch);
                }
                catch (OXException e) {
                    LOG.error("RT connection: onJoin calling acquireEdit failed with exception", e);
                }
            }
        } finally {
            // informs the clients about the updated connection status
            if (curClientCount > 1) {
                updateClients(new MessageData(null, getConnectionStatusClone(), null), newId);
            }
        }
    }

    /**
     * A non-null writeAccess is returned as is; otherwise the user's write permission on the file
     * decides.
     */
    private boolean impl_determineWriteAccess(final Boolean writeAccess, final Session session, final UserData userData, final int userId) {
        if (null != writeAccess) {
            return writeAccess.booleanValue();
        }

        return impl_canUserAccessFile(session, userData.getFolderId(), userData.getFileId(), userId);
    }

    /**
     * The first load fixes the status OSN, version and read-only flag and registers the loaded
     * buffer for restore. Every later load must pass the consistency check or fail with a
     * file-changed error.
     */
    protected void checkAndUpdateDocumentState(OXDocument oxDoc) throws OXDocumentException {
        // the first joined client sets the document state and registers the document for restore,
        // all other clients check the loaded document against the known state
        final ID firstJoinedClient = this.firstJoinedClient.getAndSet(null);

        if (null != firstJoinedClient) {
            // The restore ID includes the file's last-modified time, so each stored revision of
            // the document gets its own restore entry.
            final DocRestoreID docResId = DocRestoreID.create(getId().getContext(), getId().getResource(), oxDoc.getMetaData().getLastModified().getTime());
            final String docFileName = oxDoc.getDocumentMetaData().getFileName();
            final String docMimeType = oxDoc.getDocumentMetaData().getMimeType();
            // A rescue document forces read-only mode for all clients.
            final boolean bForceROMode = oxDoc.isRescueDocument();

            synchronized(m_connectionStatus) {
                final int uniqueID = oxDoc.getUniqueDocumentId();
                m_connectionStatus.setForceReadOnly(bForceROMode);
                m_connectionStatus.setDocumentOSN(uniqueID);
                m_connectionStatus.setVersion(oxDoc.getVersion());
                restoreID = docResId;
                LOG.debug("RT connection: Document osn set by first client: " + uniqueID);
            }
            if (m_restoreDocEnabled) {
                synchronized(getSyncAccess()) {
                    m_syncStatus.setRestoreID(docResId.toString());
                }
                try {
                    getBackupController().registerDocument(docResId, docFileName, docMimeType, oxDoc.getUniqueDocumentId(), oxDoc.getVersion(), oxDoc.getDocumentBuffer());
                }
                catch (Exception e) {
                    LOG.warn("RT connection: Exception caught while trying to register a document to the backup manager", e);
                }
            }
        }
        else {
            // A snapshot of the status is used so the check does not hold the lock while it reads
            // the document.
            final ConnectionStatus status = getConnectionStatusClone();

            if (!impl_checkConsistencyOfLoadedDocument(status.getVersion(), status.getDocumentOSN(), status.getOperationStateNumber(), oxDoc)) {
                // a copy, as the value names this document's editor
                ErrorCode errorCode = ErrorCode.setErrorClass(ErrorCode.LOADDOCUMENT_FILE_HAS_CHANGED_ERROR, ErrorCode.LOADDOCUMENT_FILE_HAS_CHANGED_ERROR.getErrorClass());
                errorCode.setValue(status.getCurrentEditingUserName());
                throw new OXDocumentException("Inconsistency detected between connection document state and document loaded!", errorCode);
            }
        }
    }

    protected void updateDocumentInitState(int initialOSN) {
        // This and the three wrappers below do nothing unless restore is enabled. Their failures
        // are logged and swallowed, so restore problems never stop editing or saving.
        if (m_restoreDocEnabled) {
            try {
                getBackupController().updateDocumentInitState(getRestoreID(), initialOSN);
            }
            catch (Exception e) {
                LOG.warn("RT connection: Exception caught while trying to update the document init state for the backup manager", e);
            }
        }
    }

    protected void removeDocumentState() {
        if (m_restoreDocEnabled) {
            try {
                getBackupController().deregisterDocument(getRestoreID());
            }
            catch (Exception e) {
                LOG.warn("RT connection: Exception caught while trying to update the document init state for the backup manager", e);
            }
        }
    }

    protected void pushOperationsForRestore(MessageChunk actionChunk, int osn) {
        if (m_restoreDocEnabled) {
            try {
                getBackupController().addOperations(getRestoreID(), actionChunk, osn);
            }
            catch (Exception e) {
                LOG.warn("RT connection: Exception caught while pushing operations to the document backup manager", e);
            }
        }
    }

    protected void pushAddResourceForRestore(Resource managedResource) {
        if (m_restoreDocEnabled) {
            try {
                getBackupController().addResource(getRestoreID(), managedResource);
            }
            catch (Exception e) {
                LOG.warn("RT connection: Exception thrown while pushing a new resource to the document backup manager", e);
            }
        }
    }

    /**
     * Builds the welcome message for a full or asynchronous load. It sets the initial OSN, adds
     * pending chunks, records lock and rename info, checks backup permission and chooses the
     * getactions or update channel. It returns null for an invalid client ID.
     */
    protected Message impl_createWelcomeMessage(ID onBehalfOf, JSONObject operations, final int documentOSN, boolean asyncLoad, String genericHtmlDocument,
                                                final int previewOpsCount, final DocumentMetaData docMetaData, boolean fastLoad) {
        Message welcomeMessage = null;
        int messageChunkListSize = 0;
        JSONObject lastOperation = null;
        JSONObject firstOperation = null;
        boolean opsFromDocument = true;
        boolean openError = false;

        if (isValidID(onBehalfOf)) {
            int initialOSN = documentOSN;

            // prepare sync status
            synchronized(getSyncAccess()) {
                // The count is read under getSyncAccess, because getMessageQueueCount itself does
                // not lock.
                messageChunkListSize = getMessageQueueCount();

                // prepare sync status
                m_syncStatus.updateDocmentOSN(documentOSN);
                m_syncStatus.updateFileVersion(null != docMetaData ? docMetaData.getVersion() : null);

                // set operation state number to last operation if message chunk list is zero
                if (0 == messageChunkListSize) {
                    try {
                        // A missing operations array throws a JSONException, which is answered
                        // with a load-failed error message.
                        final int nOpCount = operations.getJSONArray("operations").length();

                        if (nOpCount > 0) {
                            // retrieve the lastOperation for later detailed debug output
                            lastOperation = operations.getJSONArray("operations").getJSONObject(nOpCount - 1);

                            if (!lastOperation.has("osn")) {
                                synchronized(m_connectionStatus) {
                                    initialOSN = m_connectionStatus.getOperationStateNumber();

                                    // Example: status OSN already 57, so the last operation gets
                                    // osn 56 and the status stays at 57.
                                    if (initialOSN > 0) {
                                        lastOperation.put("osn", (initialOSN - 1));
                                    }
                                    else {
                                        // if documentOSN was set to -1 it was an local storage load and we have to take the operation count
                                        initialOSN = (documentOSN != -1 ? documentOSN : nOpCount + previewOpsCount);
                                        lastOperation.put("osn", (initialOSN - 1));
                                        m_connectionStatus.setOperationStateNumber(initialOSN);
                                    }

                                    // the server is always one step ahead of the client else the client could
                                    // ask it unfinished state and the server always answer with end state
                                    lastOperation.put("opl", 1);
                                }
                            }
                        }
                        else if (asyncLoad) {
                            synchronized(m_connectionStatus) {
                                initialOSN = m_connectionStatus.getOperationStateNumber();

                                if (initialOSN <= 0) {
                                    initialOSN = (documentOSN != -1 ? documentOSN : nOpCount + previewOpsCount);
                                    m_connectionStatus.setOperationStateNumber(initialOSN);
                                }
                                operations.getJSONArray("operations").put( OperationHelper.createSyncNoOperation(initialOSN) );
                            }
                        }
                    }
                    catch (JSONException e) {
                        LOG.error("RT connection: Error setting operation state number to last operation", e);
                        if (asyncLoad) {
                            return impl_createErrorMessage4AsyncWelcomeMessage(onBehalfOf, ErrorCode.LOADDOCUMENT_FAILED_ERROR);
                        }
                        return impl_createErrorMessage4WelcomeMessage(onBehalfOf, ErrorCode.LOADDOCUMENT_FAILED_ERROR, getConnectionStatusClone());
                    }
                }
                else if (messageChunkListSize > 0) {
                    opsFromDocument = false;
                    OperationHelper.appendOperationChunks(operations, m_messageChunkList, false);

                    // get operation data only for debug output
                    if (LOG.isDebugEnabled()) {
                        firstOperation = OperationHelper.debugGetFirstOperationFromMessageChunkList(m_messageChunkList);
                        lastOperation  = OperationHelper.debugGetLastOperationFromMessageChunkList(m_messageChunkList);
                    }
                }
            }

            LOG.debug("RT connection: Document initial states:");
            LOG.debug("RT connection: Version = " + docMetaData.getVersion() + ", doc-osn = " + documentOSN + ", initial-osn = " + initialOSN);
            LOG.debug("RT connection: Preview ops = " + previewOpsCount + ", msg chunk list = " + messageChunkListSize + ", asyncLoad = " + asyncLoad);

            // The backup controller learns the OSN this client starts from.
            updateDocumentInitState(initialOSN);

            // log operations that are pending
            LOG.debug("RT connection: Connection.getWelcomeMessage, message chunk list size = " + Integer.toString(messageChunkListSize));
            if (null != firstOperation) {
                LOG.debug("RT connection: Connection.getWelcomeMessage, first Operation in messsage chunk list: " + OperationHelper.operationToString(firstOperation));
            }
            if (null != lastOperation) {
                if (opsFromDocument) {
                    LOG.debug("RT connection: Connection.getWelcomeMessage, last Operation in document: " + OperationHelper.operationToString(lastOperation));
                }
                else {
                    LOG.debug("RT connection: Connection.getWelcomeMessage, last Operation in messsage chunk list: " + OperationHelper.operationToString(lastOperation));
                }
            }

            // The lock state is taken from the metadata of this load and overwrites whatever an
            // earlier load recorded.
            if ((null != m_fileHelper) && (null != docMetaData)) {
                synchronized(m_connectionStatus) {
                    m_connectionStatus.setLockState(docMetaData.getLockedUntil() != null);
                    m_connectionStatus.setLockedByUser(docMetaData.getLockedByUser());
                    m_connectionStatus.setLockedByUserId(docMetaData.getLockedByUserId());
                }
            }

            // prepare extra data
            final ExtraData extraData = new ExtraData(LOG, "impl_createWelcomeMessage");

            synchronized(getSyncAccess()) {
                extraData.setProperty("clientId", onBehalfOf.toString());
                extraData.setProperty("syncInfo", m_syncStatus.toJSON());
                extraData.setProperty("htmlDoc", genericHtmlDocument);
                extraData.setProperty("fastLoad", fastLoad);
            }

            final UserData userData = getUserData(onBehalfOf);
            boolean renameNeedsReload = false;
            final Session session = MessageHelper.getServerSession(null, null, userData, onBehalfOf);
            final StorageHelper storageHelper = new StorageHelper(getServices(), session, userData.getFolderId());

            // Without persistent IDs, a rename goes through the asynchronous flush-and-reload path
            // in renameDocument, and the client is told so in advance.
            if (!storageHelper.supportsPersistentIDs()) {
                renameNeedsReload = true;
            }

            extraData.setProperty("renameNeedsReload", renameNeedsReload);

            // prepare action data
            JSONObject actionData = new JSONObject();

            try {
                synchronized(getSyncAccess()) {
                    // put converted message chunk list if there is something inside
                    if (!operations.isEmpty()) {
                        actionData.put("actions", new JSONArray().put(operations));
                    }
                    else {
                        extraData.setProperty("hasErrors", true);
                        openError = true;
                    }
                }
            }  catch (JSONException e) {
                LOG.error("RT connection: Error adding operations to JSON", e);
                if (asyncLoad) {
                    return impl_createErrorMessage4AsyncWelcomeMessage(onBehalfOf, ErrorCode.LOADDOCUMENT_FAILED_ERROR);
                }
                return impl_createErrorMessage4WelcomeMessage(onBehalfOf, ErrorCode.LOADDOCUMENT_FAILED_ERROR, getConnectionStatusClone());
            }

            // return connection status
            final ConnectionStatus connectionStatus = getConnectionStatusClone();

            // prepare welcome message
            String answerString = "getactions";

            // An asynchronous load answers on the update channel and marks the final load. A
            // synchronous load answers on getactions with syncLoad set.
            if (asyncLoad) {
                answerString = "update";
                connectionStatus.setFinalLoad(true);
            }
            else {
                connectionStatus.setSyncLoad(true);
            }

            ErrorCode errorCode = ErrorCode.NO_ERROR;

            // check if the editor still is able to write the backup file on state change
            try {
                // Only the editor is warned, and only until a backup file has been written once. A
                // failure of the check is logged and yields no warning.
                if (isValidMemberAndEditor(onBehalfOf)) {
                    if (!m_bBackupFileWritten.get()) {
                        if (!canCreateOrWriteBackupFile(onBehalfOf.toSession(), userData.getFolderId(), m_encryptDocument)) {
                            errorCode = ErrorCode.BACKUPFILE_WONT_WRITE_WARNING;
                        }
                    }
                }
            }
            catch(Exception e) {
                LOG.error("RT connection: Exception caught while checking permissions for writing backup file", e);
            }

            // The write-protected state is reported once: it is copied into the status and then
            // reset on the metadata object.
            connectionStatus.setWriteProtected(docMetaData.getWriteProtectedState());
            docMetaData.resetWriteProtectedState();

            final MessageData messageData = new MessageData(new MessageChunk(actionData, getId()), connectionStatus, MessageHelper.finalizeJSONResult(errorCode, null, extraData.getJSON()));
            welcomeMessage = new Message();
            welcomeMessage.setFrom(getId());
            welcomeMessage.setSelector(getStamp(onBehalfOf));
            welcomeMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), answerString)).build()));

            LOG.debug("RT connection: Sending [welcome message] to: " + onBehalfOf.toString());
        }

        // send open error event in case that loading the document resulted in an error
        if (openError) {
            // Runs after the message is built, so an open event marks the start of the measured
            // editing time.
            DocumentEventHelper.addOpenErrorEvent(m_fileHelper);
        }
        else {
            // send open event after send welcome message to start measuring edit time
            DocumentEventHelper.addOpenEvent(m_fileHelper, docMetaData);
        }

        return welcomeMessage;
    }

    /**
     * For a file-not-found error the file is also removed from the user's recent list. Codes are
     * compared by number, because the error may carry another error class.
     */
    protected Message impl_handleError4Welcome(ID onBehalfOf, Session serverSession, ErrorCode errorCode, String folderId, String fileId) {
        if(errorCode.getCode() == ErrorCode.GENERAL_FILE_NOT_FOUND_ERROR.getCode()) {
            RecentFileListManager recentFileListManager = new RecentFileListManager(getServices(), serverSession);
            RecentFileListHelper.removeFromRecentFileList(recentFileListManager, m_appType, folderId, fileId);
        }

        final ConnectionStatus errConnectionStatus = getConnectionStatusClone();
        errConnectionStatus.setSyncLoad(true);

        return impl_createErrorMessage4WelcomeMessage(onBehalfOf, errorCode, errConnectionStatus);
    }

    /**
     * An error welcome has no actions and is addressed with setTo, not with a selector stamp as
     * successful welcomes are.
     */
    protected Message impl_createErrorMessage4WelcomeMessage(ID onBehalfOf, ErrorCode errorCode, ConnectionStatus connectionStatus) {
        final ExtraData extraData = new ExtraData(LOG, "impl_createErrorMessage4WelcomeMessage");
        extraData.setProperty("clientId", onBehalfOf.toString());

        final MessageData messageData = new MessageData(null, connectionStatus, MessageHelper.finalizeJSONResult(errorCode, null, extraData.getJSON()));
        final Message welcomeMessage = new Message();
        welcomeMessage.setFrom(getId());
        welcomeMessage.setTo(onBehalfOf);
        welcomeMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
            new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "getactions")).build()));
        return welcomeMessage;
    }

    /**
     * The asynchronous variant answers on the update channel and flags final load, sync load and
     * errors, so the client stops waiting for further chunks.
     */
    protected Message impl_createErrorMessage4AsyncWelcomeMessage(ID onBehalfOf, ErrorCode errorCode) {
        final ExtraData extraData = new ExtraData(LOG, "impl_createErrorMessage4WelcomeMessage");
        extraData.setProperty("clientId", onBehalfOf.toString());

        final ConnectionStatus errConnectionStatus = getConnectionStatusClone();
        errConnectionStatus.setFinalLoad(true);
        errConnectionStatus.setSyncLoad(true);
        errConnectionStatus.setHasErrors(true);

        final MessageData messageData = new MessageData(null, errConnectionStatus, MessageHelper.finalizeJSONResult(errorCode, null, extraData.getJSON()));
        final Message welcomeMessage = new Message();
        welcomeMessage.setFrom(getId());
        welcomeMessage.setTo(onBehalfOf);
        welcomeMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
            new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "update")).build()));
        return welcomeMessage;
    }

    /**
     * Returns true only when fromId was the editor. A pending requester is promoted at once, with
     * its timers stopped, and otherwise the editor slot is simply cleared.
     */
    protected boolean impl_resetEditor(final ID fromId) {
        boolean result = false;

        if (isValidID(fromId)) {
            synchronized(m_connectionStatus) {
                final String currentEditUser = m_connectionStatus.getCurrentEditingUserId();

                if ((StringUtils.isNotEmpty(currentEditUser))) {
                    ID currentEditUserId = new ID(currentEditUser);

                    if (currentEditUserId.equals(fromId)) {
                        String wantsEditRightsUser = m_connectionStatus.getWantsEditRightsUserId();

                        if (StringUtils.isNotEmpty(wantsEditRightsUser)) {
                            // determine if someone wants edits rights and make this user the new editor
                            m_connectionStatus.setCurrentEditingUser(wantsEditRightsUser, m_connectionStatus.getWantsEditRightsUserName());
                            // reset any switch edit rights wish if this user was preparing to switch edit rights
                            m_connectionStatus.setWantsEditRightsUser("", "");
                            cancelAliveTimeoutTimer();
                            cancelPrepareLosingEditRightsTimer();
                            LOG.debug("RT connection: Editor " + currentEditUser + " removed as current editor, set wantsEditRightUser " + wantsEditRightsUser + " as new editor");
                        }
                        else {
                            m_connectionStatus.setCurrentEditingUser("", "");
                            LOG.debug("RT connection: Editor " + currentEditUser + " removed as current editor.");
                        }
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Flushes the queue before the client signs off. The current editor's user data is used, or
     * the leaver's when nobody edits. finalSave applies when this is the last active client, and
     * the closedocument reply carries sync and restore info.
     */
    @Asynchronous
    public Stanza getSignOffMessage(ID onBehalfOf) {
        final ID fromId = getId();
        Message signoffMessage = null;
        final UserData signOffUserData = getUserData(onBehalfOf);

        LOG.debug("RT connection: [signoff message] called for document: " + (null != signOffUserData ? DebugHelper.getDocumentFolderAndFileId(signOffUserData.getFolderId(), signOffUserData.getFileId()) : "unknown"));

        if (isValidID(onBehalfOf)) {
            int activeClients = 0;

            LOG.debug("RT connection: [signoff message] for: " + onBehalfOf.toString());

            synchronized(m_connectionStatus) {
                activeClients = m_connectionStatus.getActiveClients();
            }

            // flush document before signing off
            ID creator = impl_getCreatorForNextFlush();
            // With no editor the leaving client itself becomes the save's creator.
            creator = (null == creator) ? onBehalfOf : creator;
            final UserData userData = getUserData(creator);
            final ServerSession serverSession = MessageHelper.getServerSession(null, null, userData, creator);
            // True when the flushing user data belongs to the leaver, meaning the editor is
            // leaving. This enables the restore fallback inside flushDocument.
            final boolean editorLeaves = userData.getUserRTId().equals(onBehalfOf.toString());

            final ErrorCode errorCode = flushDocument(serverSession, userData, false, (activeClients == 1), editorLeaves, true, false);

            // disable save on dispose for the last client in case of errors
            if ((activeClients == 1) && errorCode.isError()) {
                setSaveOnDispose(false);
            }

            final ExtraData extraData = new ExtraData(LOG, "getSignOffMessage");

            synchronized(getSyncAccess()) {
                // save the filename we closed for later analysis
                String fileName = "unknown";

                // The file name comes from the last known metadata, with "unknown" when none was
                // ever recorded.
                if (null != m_lastKnownMetaData) {
                    fileName = m_lastKnownMetaData.getFileName();
                }
                m_syncStatus.setFileName(fileName);

                extraData.setProperty("syncInfo", m_syncStatus.toJSON());

                // set restore data in case the document was restored
                final RestoreData restoreData = getRestoreData();

                // Restore details appear only after a fallback restore wrote a copy of the
                // document, so the client can point the user at it.
                if (null != restoreData) {
                    extraData.setProperty("restoredFileName", restoreData.getRestoredFileName());
                    extraData.setProperty("restoredFileId", restoreData.getRestoredFileId());
                    extraData.setProperty("restoredFolderId", restoreData.getRestoredFolderId());
                    extraData.setProperty("restoredErrorCode", restoreData.getErrorCode().getCodeAsStringConstant());
                }
            }

            signoffMessage = new Message();
            signoffMessage.setFrom(fromId);
            signoffMessage.setTo(onBehalfOf);
            signoffMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                new PayloadElement(MessageHelper.finalizeJSONResult(errorCode, null, extraData.getJSON()), "json", getComponentID(), "closedocument")).build()));

            LOG.debug("RT connection: Sending [signoff message] to: " + onBehalfOf.toString());
        } else {
            LOG.debug("RT connection: Didn't send [signoff message] since the requester was no member: " + (null != onBehalfOf ? onBehalfOf.toString() : "null"));
        }
        return signoffMessage;
    }

    /**
     * Applies the realtime layer's inactivity notice to the active users and relays the status to
     * the clients, marked with the affected client.
     */
    public void handleInactivityNotice(final Stanza stanza) {
        final Optional<ID> inactiveClient = stanza.getSinglePayload(new ElementPath("com.calralia.realtime", "client"), ID.class);
        final Optional<Duration> inactivityDuration = stanza.getSinglePayload(new ElementPath("com.calralia.realtime.client", "inactivity"), Duration.class);
        if (inactiveClient.isPresent() && inactivityDuration.isPresent()) {
            final String id = inactiveClient.get().toString();
            final Duration timeOfDuration = inactivityDuration.get();
            boolean enableActiveUser = false;

            LOG.debug("RT connection: User=" + inactiveClient.get() + " was inactive for " + inactivityDuration.get());

            // A zero duration means the client became active again; any other duration means it is
            // inactive.
            if (timeOfDuration.equals(Duration.NONE)) {
                enableActiveUser = true;
            }

            ConnectionStatus statusToSend = null;

            synchronized(m_connectionStatus) {
                boolean isUserEnabled = m_connectionStatus.isActiveUserEnabled(id);

                // Enabled and disabled states only flip when they differ. A client that stays
                // inactive still has its inactivity seconds refreshed.
                if (isUserEnabled != enableActiveUser) {
                    if (enableActiveUser) {
                        m_connectionStatus.enableActiveUser(id);
                    }
                    else {
                        m_connectionStatus.disableActiveUser(id, timeOfDuration.getValueInS());
                    }
                    LOG.debug("RT connection: User=" + id + " enabled=" + String.valueOf(enableActiveUser));
                }
                else if (!enableActiveUser){
                    m_connectionStatus.disableActiveUser(id, timeOfDuration.getValueInS());
                }

                statusToSend = m_connectionStatus.clone();
                // only set the property if one update the clients of the connection status
                statusToSend.setInactivityChanged(id);
            }

            if (null != statusToSend) {
                // relay the inactivity update to the clients
                updateClients(new MessageData(null, statusToSend, null), inactiveClient.get());
            }
        }
    }

    /**
     * Answers a client's sync request by checking the file's current metadata against the server
     * state. The result goes into the sync property of a reply sent only to that client.
     */
    public void handleSync(final Stanza stanza) throws OXException {
        final ID fromId = stanza.getFrom();
        final String PROP_SYNC = "sync";

        checkForDisposed();
        checkForThreadId("handleSync");

        if (isValidID(fromId)) {
            final UserData userData = getUserData(fromId);
            final Session serverSession = MessageHelper.getServerSession(null, null, userData, fromId);
            final ConnectionStatus statusToSend = m_connectionStatus.clone();
            final String fileId = getUserData(fromId).getFileId();
            final String version = null;
            ErrorCode errorCode = ErrorCode.NO_ERROR;
            final JSONObject extraData = new JSONObject();

            File metaData = null;

            try {
                // get document meta data from file resource service
                metaData = m_fileHelper.getMetaDataFromFile(serverSession, fileId, version);
            }
            catch (OXException e) {
                errorCode = ExceptionToErrorCode.map(e, ErrorCode.GENERAL_FILE_NOT_FOUND_ERROR, false);
            }

            // now checking for consistency
            if (null != metaData) {
                final ConnectionStatus status = getConnectionStatusClone();

                // Passing -1 as the file's OSN means only the version decides, because any status
                // document OSN of -1 or more passes the OSN test.
                if (!impl_checkConsistencyOfLoadedDocument(status.getVersion(), status.getDocumentOSN(), status.getOperationStateNumber(), metaData.getVersion(), -1, ErrorCode.NO_ERROR)) {
                    errorCode = ErrorCode.LOADDOCUMENT_FILE_HAS_CHANGED_ERROR;
                }
            }
            else {
                // A failed metadata lookup is always reported as file not found, replacing
                // whatever the exception mapping produced.
                errorCode = ErrorCode.GENERAL_FILE_NOT_FOUND_ERROR;
            }

            try {
                extraData.put(PROP_SYNC, errorCode.getAsJSON());
            }
            catch (JSONException e) {
                LOG.warn("RT connection: Exception while creating JSON response for syncing client!", e);
            }

            // relay errors for clients waiting for syncing themselves
            updateClient(new MessageData(null, statusToSend, extraData), fromId);
        }
    }

    /**
     * Non-silent acquireEdit. The requester's OSN is read only for the log.
     */
    public void handleAcquireEdit(final Stanza stanza) throws OXException {
        final ID fromId = stanza.getFrom();

        checkForDisposed();
        checkForThreadId("handleAcquireEdit");

        if (isValidID(fromId)) {
            final UserData userData = getUserData(fromId);
            final Session serverSession = MessageHelper.getServerSession(null, stanza, userData, fromId);
            final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "state"), false);
            int requesterOSN = 0;

            try {
                requesterOSN = jsonRequest.getInt("osn");
            } catch (JSONException e) {
                LOG.error("RT connection: handleAcquireEdit error retrieving osn from JSON object. ", e);
            }

            if (LOG.isDebugEnabled()) {
                String editor = getConnectionStatusClone().getCurrentEditingUserId();

                LOG.debug(
                    "RT connection: Handling [acquireEdit], called from: " + fromId.toString() +
                    " with client-osn: " + String.valueOf(requesterOSN) +
                    " server-osn: " + String.valueOf(m_connectionStatus.getOperationStateNumber()));
                LOG.debug("RT connection: Editor: " + (editor != null ? editor : "unknown"));
            }

            acquireEdit(serverSession, fromId, false, false);
        }
        else {
            LOG.debug("RT connection: Didn't handle [acquireEdit] since the requester was no member: " + ((null != fromId) ? fromId.toString() : "null"));
        }
    }

    /**
     * Only resets the alive countdown. The client OSN is logged and not checked.
     */
    public void handleAlive(final Stanza stanza) throws OXException {
        final ID fromId = stanza.getFrom();

        checkForDisposed();
        checkForThreadId("handleAlive");

        if (isValidID(fromId)) {
            final UserData userData = getUserData(fromId);
            final Session serverSession = MessageHelper.getServerSession(null, stanza, userData, fromId);
            final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "state"), false);
            int requesterOSN = 0;

            try {
                requesterOSN = jsonRequest.getInt("osn");
            } catch (JSONException e) {
                LOG.error("RT connection: [alive] error retrieving osn from JSON object. ", e);
            }

            if (LOG.isDebugEnabled()) {
                String editor = getConnectionStatusClone().getCurrentEditingUserId();

                LOG.debug(
                    "RT connection: Handling [alive], called from: " + fromId.toString() +
                    " with client-osn: " + String.valueOf(requesterOSN) +
                    " server-osn: " + String.valueOf(m_connectionStatus.getOperationStateNumber()) +
                    ", editor: " + (editor != null ? editor : "unknown"));
            }

            needMoreTime(serverSession, fromId);
        }
        else {
            LOG.debug("RT connection: Didn't handle [alive] since the requester was no member: " + ((null != fromId) ? fromId.toString() : "null"));
        }
    }

    /**
     * Passes no timeout, so the switch proceeds only when the sender is the current editor.
     */
    public void handleCanLoseEditRights(final Stanza stanza) throws OXException {
        final ID fromId = stanza.getFrom();

        checkForDisposed();
        checkForThreadId("handleCanLoseEditRights");

        if (isValidID(fromId)) {
            final UserData userData = getUserData(fromId);
            final Session serverSession = MessageHelper.getServerSession(null, stanza, userData, fromId);
            final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "state"), false);
            int requesterOSN = 0;

            try {
                requesterOSN = jsonRequest.getInt("osn");
            } catch (JSONException e) {
                LOG.error("RT connection: handleCanLoseEditRights cannot retrieve osn from JSON request. ", e);
            }

            LOG.debug("RT connection: Handling [canLoseEditRights], called from: " + fromId.toString() + " with client-osn: " + String.valueOf(requesterOSN) + " server-osn: " + String.valueOf(m_connectionStatus.getOperationStateNumber()));
            canLoseEditRights(serverSession, fromId, requesterOSN, Timeout.TM_NO_TIMEOUT);
        }
        else {
            LOG.debug("Didn't handle [canLoseEditRights] since the requester was no member: " + ((null != fromId) ? fromId.toString() : "null"));
        }
    }

    /**
     * Only the current editor may add resources. The reply goes to the stanza's sender, and always
     * reports no error along with the result.
     */
    public void handleAddResource(final Stanza stanza) throws OXException {
        final ID fromId = retrieveRealID(stanza);

        checkForDisposed();
        checkForThreadId("handleAddResource");

        if (isValidMemberAndEditor(fromId)) {
            final UserData userData = getUserData(fromId);
            final Message returnMessage = new Message();
            final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "resource"), false);
            final ServerSession serverSession = MessageHelper.getServerSession(jsonRequest, stanza, userData, fromId);
            final JSONObject jsonResult = addResource(serverSession, jsonRequest);

            returnMessage.setFrom(getId());
            returnMessage.setTo(stanza.getFrom());
            returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                new PayloadElement(MessageHelper.finalizeJSONResult(jsonResult, ErrorCode.NO_ERROR, jsonRequest, null), "json", getComponentID(), "resource")).build()));

            LOG.debug("RT connection: Handling [addResource], called from: " + fromId.toString());
            send(returnMessage);
        }
        else {
            LOG.debug("RT connection: Didn't handle [addResource] since the requester was no member");
        }
    }

    /**
     * Any member may ask for a save. The flush runs with the editor's session and user data, is
     * not final and hangs up the editor on error. With no editor the reply just reports no error.
     */
    public void handleFlushDocument(final Stanza stanza) throws OXException {
        final ID fromId = retrieveRealID(stanza);

        checkForDisposed();
        checkForThreadId("handleFlushDocument");

        if (isMember(fromId)) {
            final Message returnMessage = new Message();
            final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "document"), false);
            final ID creator =  impl_getCreatorForNextFlush();
            ErrorCode errorCode = ErrorCode.NO_ERROR;

            if (null != creator) {
                final UserData userData = getUserData(creator);
                final Session serverSession = MessageHelper.getServerSession(null, stanza, userData, creator);
                errorCode = flushDocument(serverSession, userData, false, false, false, true, false);

                LOG.debug("RT connection: Handling [flushDocument], called from: " + fromId.toString());
            }
            else {
                LOG.debug("RT connection: Didn't handle [flushDocument], because editor session could not be retrieved.");
            }

            returnMessage.setFrom(getId());
            returnMessage.setTo(stanza.getFrom());
            returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                new PayloadElement(MessageHelper.finalizeJSONResult(errorCode, jsonRequest, null), "json", getComponentID(), "flushdocument")).build()));

            send(returnMessage);

            // Runs after the reply, so error info to the clients follows the requester's answer.
            impl_sendFlushInfoOnError(errorCode, fromId, true);
         }
        else {
            LOG.debug("RT connection: Didn't handle [flushDocument] since the requester was no member");
        }
    }

    /**
     * Any member may fetch the document. The reply always reports no error at this level, and
     * errors are left to the result produced by getDocument.
     */
    public void handleGetDocument(final Stanza stanza) throws OXException {
        final ID fromId = retrieveRealID(stanza);

        checkForDisposed();
        checkForThreadId("handleGetDocument");

        if (isMember(fromId)) {
            final UserData userData = getUserData(fromId);
            final Message returnMessage = new Message();
            final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "document"), false);
            final ServerSession serverSession = MessageHelper.getServerSession(jsonRequest, stanza, userData, fromId);
            final JSONObject jsonResult = getDocument(serverSession, userData, jsonRequest);

            returnMessage.setFrom(getId());
            returnMessage.setTo(stanza.getFrom());
            returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                new PayloadElement(MessageHelper.finalizeJSONResult(jsonResult, ErrorCode.NO_ERROR, jsonRequest, null), "json", getComponentID(), "document")).build()));

            LOG.debug("RT connection: Handling [getDocument], sending to: " + fromId.toString());
            send(returnMessage);
        }
        else {
            LOG.debug("RT connection: Didn't handle [getDocument] since the requester was no member");
        }
    }

    /**
     * Answers a member's request (the action gethtmlcode) for the HTML code of the document as it now stands, its stored
     * and its pending operations, built as the first view of a fast load is.
     */
    public void handleGetHtmlCode(final Stanza stanza) throws OXException {
        final ID fromId = retrieveRealID(stanza);
        checkForDisposed();
        // Reads the request under its own fixed element path, independent of the component ID, and
        // the reply uses the same namespace.
        final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath("document", "getHtmlCode"), false);
        final JSONObject jsonResult = new JSONObject();
        // Non-members get this read-permission error with an empty result. The reply is always
        // sent.
        ErrorCode errorCode = ErrorCode.GENERAL_PERMISSION_READ_MISSING_ERROR;
        if (isMember(fromId)) {
            final UserData userData = getUserData(fromId);
            final ServerSession serverSession = MessageHelper.getServerSession(null, stanza, userData, fromId);
            final OXDocument oxDocument = new OXDocument(serverSession, getServices(), userData, m_fileHelper, m_newDocLoaded, m_resourceManager, getStorageHelper(), isDebugOperations(), null);
            final IImporter importer = ImExportHelper.getImporter(getServices(), m_fileHelper);
            errorCode = (null == importer) ? ErrorCode.LOADDOCUMENT_NO_FILTER_FOR_DOCUMENT_ERROR : oxDocument.getLastError();
            try {
                if (errorCode.isNoError()) {
                    // The stored file is imported fresh, and the pending chunks are appended
                    // afterwards, so the HTML reflects unsaved edits too.
                    final JSONObject operations = importer.createOperations(serverSession, new ByteArrayInputStream(oxDocument.getDocumentBuffer()), new DocumentProperties());
                    synchronized (getSyncAccess()) {
                        OperationHelper.appendOperationChunks(operations, m_messageChunkList, false);
                    }
                    jsonResult.put("htmlcode", GenericHtmlDocumentBuilder.buildHtmlDocument(getComponentID(), operations, oxDocument.getMetaData(), serverSession));
                }
            } catch (FilterException e) {
                errorCode = FilterExceptionToErrorCode.map(e, ErrorCode.LOADDOCUMENT_CANNOT_RETRIEVE_OPERATIONS_ERROR);
            }
        }
        final Message returnMessage = new Message();
        returnMessage.setFrom(getId());
        returnMessage.setTo(stanza.getFrom());
        returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
            new PayloadElement(MessageHelper.finalizeJSONResult(jsonResult, errorCode, jsonRequest, null), "json", "document", "getHtmlCode")).build()));
        send(returnMessage);
    }

    /**
     * Only the editor may rename. The result goes back to the requester, and on success it is also
     * relayed to every client with the current status.
     */
    public void handleRenameDocument(final Stanza stanza) throws OXException {
        final ID fromId = retrieveRealID(stanza);

        checkForDisposed();
        checkForThreadId("handleRenameDocument");

        if (isValidMemberAndEditor(fromId)) {
            final UserData userData = getUserData(fromId);
            final Message returnMessage = new Message();
            final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "document"), false);
            final Session serverSession = MessageHelper.getServerSession(jsonRequest, stanza, userData, fromId);

            final DocFileHelper.RenameResult result = renameDocument(serverSession, fromId, jsonRequest);

            returnMessage.setFrom(getId());
            returnMessage.setTo(stanza.getFrom());
            returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                new PayloadElement(MessageHelper.finalizeJSONResult(result.jsonResult, jsonRequest, null), "json", getComponentID(), "document")).build()));

            LOG.debug("RT connection: Sending [renameDocument] result to: " + stanza.getFrom().toString());
            send(returnMessage);

            final ErrorCode errorCode = result.errorCode;

            if (!errorCode.isError()) {
                LOG.debug("RT connection: Relaying [renameDocument] result, called from: " + stanza.getFrom().toString());

                updateClients(new MessageData(null, getConnectionStatusClone(), result.jsonResult), null);
            }
        }
        else {
            LOG.debug("RT connection: Didn't handle [renameDocument] since the requester was no member");
        }
    }

    /**
     * Any valid client may copy the document, editor or not.
     */
    public void handleCopyDocument(final Stanza stanza) throws OXException {
        final ID fromId = retrieveRealID(stanza);

        checkForDisposed();
        checkForThreadId("handleCopyDocument");

        if (isValidID(fromId)) {
            final UserData userData = getUserData(fromId);
            final Message returnMessage = new Message();
            final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "document"), false);
            final Session serverSession = MessageHelper.getServerSession(jsonRequest, stanza, userData, fromId);
            final JSONObject jsonResult = copyDocument(serverSession, fromId, jsonRequest);

            returnMessage.setFrom(getId());
            returnMessage.setTo(stanza.getFrom());
            returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                new PayloadElement(MessageHelper.finalizeJSONResult(jsonResult, jsonRequest, null), "json", getComponentID(), "document")).build()));

            LOG.debug("RT connection: Sending [handleCopyDocument] result to: " + stanza.getFrom().toString());
            send(returnMessage);
        }
        else {
            LOG.debug("RT connection: Didn't handle [handleCopyDocument] since the requester was no member");
        }
    }

    /**
     * Stores the sender's user data, such as its selection, and relays the status to everyone
     * except the sender, flagged as a selection change.
     */
    public void handleUpdateUserData(final Stanza stanza) {
        final ID fromId = stanza.getFrom();

        checkForDisposed();
        checkForThreadId("handleUpdateUserData");

        if (isValidID(fromId)) {
            LOG.debug("RT connection: [updateUserData] received by " + fromId.toString());

            final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "state"), false);
            final String userId = fromId.toString();
            ConnectionStatus statusToSend = null;

            synchronized(m_connectionStatus) {
                // update user data in memory
                m_connectionStatus.updateUserData(userId, jsonRequest);
                statusToSend = m_connectionStatus.clone();
            }

            // mark the selection change of this user for the clients
            statusToSend.setSelectionChanged(userId);

            LOG.debug("RT connection: relaying [updateUserData]");
            updateClientsExceptSender(new MessageData(null, statusToSend, null), fromId);
        }
        else {
            LOG.debug("RT connection: Didn't handle [updateUserData] since the requester was no member");
        }
    }

    /**
     * Writes a client-supplied message to the server log at error level. A missing request logs a
     * fixed placeholder text.
     */
    public void handleLogMessage(final Stanza stanza) {
        final ID fromId = stanza.getFrom();

        checkForDisposed();
        checkForThreadId("handleLogMessage");

        if (isValidID(fromId)) {
            LOG.debug("RT connection: [logMessage] received from " + fromId.toString());

            final JSONObject jsonRequest = MessageHelper.getJSONRequest(stanza, new ElementPath(getComponentID(), "state"), false);
            final String message = (null != jsonRequest) ? jsonRequest.optString("message") : "no message from client";

            if (null != message) {
                LOG.error("Client message: " + message);
            }
        }
        else {
            LOG.debug("RT connection: Didn't handle [logMessage] since the requester was no member");
        }
    }

    /**
     * Flushes pending operations when the connection is disposed, as the current editor, with the
     * save forced and final and no hang-up. It does nothing without pending operations, without an
     * editor, or when save on dispose is off.
     */
    @Override
    public boolean saveDocumentOnDispose() {
        String editingUserId = null;
        boolean result = false;

        LOG.debug("RT connection: Save document on dispose initiated");

        synchronized(m_connectionStatus) {
            editingUserId = m_connectionStatus.getCurrentEditingUserId();
        }

        if (hasPendingOperations() && !isDisposed() && StringUtils.isNotEmpty(editingUserId)) {
            ID userId = null;

            try {
                userId = new ID(editingUserId);
            } catch (Exception e) {
                LOG.error("RT connection: Save document on dispose => no user for saving found!", e);
            }

            // save document if we have configured to do so
            if ((null != userId) && isSaveOnDispose()) {
                try {
                    final Session session = userId.toSession();
                    UserData userData = getUserData(userId);
                    // forceSave lets this run alongside an ongoing save, and finalSave marks it as
                    // the last save of the session.
                    flushDocument(session, userData, true, true, false, false, false);
                }
                catch (OXException e) {
                    LOG.error("RT connection: Flushing document on dispose resulted in exception!", e);
                }
            }
        }
        else {
            LOG.debug("RT connection: Save document on dispose - no need to flush document");
        }

        return result;
    }

    /**
     * Periodic background save run as the current editor. It skips when another save runs, checks
     * that the stored file still matches the known version and OSN, saves the queued chunks and
     * trims the queue. On error it hangs up the clients with the unsaved operations as rejected.
     */
    @Override
    public ErrorCode failSafeSaveDocument(Connection.FailSafeSaveReason failSafeSaveReason) {
        final String editingUserId = m_connectionStatus.getCurrentEditingUserId();
        ErrorCode errorCode = ErrorCode.NO_ERROR;

        if (ConnectionStatus.isNotEmptyUser(editingUserId)) {
            final ID userId = new ID(editingUserId);

            final UserData userData = getUserData(userId);
            Session session = null;

            try {
                session = userId.toSession();
            }
            catch (OXException e) {
                LOG.error("RT connection: failSafeSaveDocument catches exception while retrieving session from user ID. " , e);
            }

            if (null != session) {
                // A save already running means this trigger is dropped. The counter is decremented
                // again and no error is reported.
                if (incAndCheckSaveInProgress() > 0) {
                    LOG.debug("RT connection: Fail safe save triggered: saving document in progress => nothing to do");
                    decSaveInProgress();
                    return errorCode;
                }

                final long startTime = System.currentTimeMillis();
                boolean  consistent = false;
                int  osn = -1;
                String version = null;
                int nNumOfMessages = 0;
                JSONObject outputOperation = null;
                List<MessageChunk> currentMessages = null;
                ResourceManager resourceManager = null;
                ConnectionStatus clone = null;

                // Queue, resource manager and status are snapshotted together, so the save and the
                // later trimming refer to the same chunks.
                synchronized(getSyncAccess()) {
                    resourceManager = m_resourceManager;
                    currentMessages = getMessageChunkClone();

                    synchronized(m_connectionStatus) {
                        clone = m_connectionStatus.clone();
                        osn = m_connectionStatus.getOperationStateNumber();
                        version = m_connectionStatus.getVersion();
                    }
                }

                try {
                    // The save state is marked on disk for the duration of the save, and the
                    // finally block always clears it again.
                    DocumentStateHelper.updateSaveState(getDocSaveStateDirectory(), getId().getContext(), getId().getResource(), true);

                    if ((null != currentMessages) && (null != resourceManager) && !currentMessages.isEmpty()) {
                        final boolean createVersion = getCreateVersion();
                        final String revisionless = ((createVersion) ? "with new version" : "revisionless");
                        LOG.debug("RT connection: Fail safe save triggered: Trying to save document " + revisionless);

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("RT connection: Fail safe save (before save): Current message chunk list size = " + currentMessages.size());
                            outputOperation = OperationHelper.debugGetLastOperationFromMessageChunkList(currentMessages);

                            if (null != outputOperation) {
                                LOG.debug("RT connection: Fail safe save (before save): Last Operation in messsage chunk list = " + OperationHelper.operationToString(outputOperation));
                                outputOperation = null;
                            }
                        }
                        final SaveDebugProperties dbgProps =  (m_slowSave ? new SaveDebugProperties() : null );
                        if (null != dbgProps) {
                            setupSaveDebugProperties(dbgProps, session);
                        }

                        final OXDocument oxDocument = new OXDocument(session, getServices(), userData, m_fileHelper, m_newDocLoaded, resourceManager, m_storageHelper, isDebugOperations(), dbgProps);

                        // The early returns below leave through the finally block, which releases
                        // the save slot, clears the save state and notifies the clients of the
                        // error.
                        errorCode = oxDocument.getLastError();
                        if (errorCode.isError()) {
                            setLastFailSafeSaveError(errorCode);
                            return errorCode;
                        }

                        try {
                            consistent = oxDocument.isConsistWithVersionAndOSN(version, osn);
                        }
                        catch (IllegalStateException e) {
                            // TODO we need to inform the client in the next message
                            LOG.error("RT connection: Fail safe save detected illegal state exeption", e);
                        } finally {
                            // An exception from the consistency check leaves consistent false, so
                            // it is treated like a changed file.
                            if (!consistent) {
                                errorCode = ErrorCode.SAVEDOCUMENT_FILE_HAS_CHANGED_ERROR;
                                setLastFailSafeSaveError(errorCode);
                                return errorCode;
                            }
                        }

                        // set a unique document osn for this save process
                        final int docOSN = osn;
                        // The document is stamped with the server OSN, so the saved file records
                        // which operation state it contains.
                        oxDocument.setUniqueDocumentId(osn);

                        final OXDocument.SaveResult saveResult = oxDocument.save(ImExportHelper.getExporter(getServices(), m_fileHelper), resourceManager, currentMessages, !createVersion, false, m_encryptDocument, false);

                        LOG.debug("RT connection: Fail safe save document with unique doc-id: " + osn);
                        errorCode = saveResult.errorCode;

                        // monitoring: send the info about the save if we can expect a final result of the save process
                        if ((ErrorCode.NO_ERROR == errorCode) && (null != failSafeSaveReason)) {
                            // The save reason chooses the monitoring type: too many operations
                            // maps to OPS_100, any other reason to OPS_15MINS.
                            DocumentEventHelper.addSaveEvent(m_fileHelper, ((Connection.FailSafeSaveReason.TOO_MANY_OPS == failSafeSaveReason) ? SaveType.OPS_100 : SaveType.OPS_15MINS));
                        }

                        synchronized(getSyncAccess()) {
                            m_syncStatus.updateSyncInfo((saveResult != null) ? saveResult.version : null, osn);
                        }

                        if (saveResult.backupFileWritten) {
                            m_bBackupFileWritten.set(true);
                        }

                        // we have written a version file with this save => reset lastSaveTime to current time!
                        if (!errorCode.isError()) {
                            if (createVersion) {
                                setCreateVersion(false);
                            }

                            int currSize = 0;
                            synchronized(getSyncAccess()) {
                                // sync to prevent concurrent access while adjusting the message chunk list
                                // and the document state

                                if (null != m_messageChunkList) {
                                    currSize = m_messageChunkList.size();

                                    // remove all successfully saved chunks from the internal list
                                    final int index =  currentMessages.size() - 1;

                                    if (index == (m_messageChunkList.size() - 1)) {
                                        m_messageChunkList.clear();
                                    }
                                    else if ((index >= 0) && (index + 1) < m_messageChunkList.size()) {
                                        // reset the existing messages with a cloned and updated list
                                        final ArrayList<MessageChunk> copy = getMessageChunkClone();
                                        final List<MessageChunk> newPart = copy.subList(index + 1, m_messageChunkList.size());
                                        m_messageChunkList.clear();
                                        m_messageChunkList.addAll(newPart);
                                    }

                                    if (LOG.isDebugEnabled()) {
                                        nNumOfMessages = m_messageChunkList.size();
                                        outputOperation = OperationHelper.debugGetFirstOperationFromMessageChunkList(m_messageChunkList);
                                    }
                                 }

                                // and now set the new version, docOSN and version
                                synchronized(m_connectionStatus) {
                                    m_connectionStatus.setVersion(saveResult.version);
                                    m_connectionStatus.setDocumentOSN(docOSN);
                                }
                            }

                            setLastSaveTime();

                            LOG.debug("RT connection: Fail safe save (after save): Before adjustment, message chunk list size = " + currSize);
                            LOG.debug("RT connection: Fail safe save (after save): After adjustment, message chunk list size = " + nNumOfMessages);
                            LOG.debug("RT connection: Fail safe save (after save): First operation in messsage chunk list = " + OperationHelper.operationToString(outputOperation));
                        }
                        else if (saveResult.errorCode.getErrorClass() == ErrorCode.ERRORCLASS_FATAL_ERROR) {
                            // A fatal save result is rethrown, so the catch below clears the whole
                            // queue instead of keeping chunks that can never be saved.
                            throw new OXDocumentException("", saveResult.errorCode);
                        }
                    }
                    else {
                        LOG.debug("RT connection: Fail safe save: No need to save document");
                    }

                    LOG.debug("RT connection: Fail safe  save: Flushing operations to native document succeeded");
                }
                catch (OXDocumentException e) {
                    LOG.error("RT connection: Fail safe save failed to save document correctly: " + errorCode.getDescription(), e);
                    if (e.getErrorcode().getErrorClass() == ErrorCode.ERRORCLASS_FATAL_ERROR) {
                        // we need to remove all operations from the message chunk list in case of non recoverable save errors
                        syncClearMessageChunkList();
                    }
                }
                catch(Exception e) {
                    LOG.error("RT connection: Exception detected while doing a fail safe save", e);
                    errorCode = ErrorCode.setErrorClass(ErrorCode.SAVEDOCUMENT_FAILED_ERROR, ErrorCode.ERRORCLASS_FATAL_ERROR);
                }
                finally {
                    decSaveInProgress();
                    // Done here for performance tests
                    final long saveDocumentTime = System.currentTimeMillis() - startTime;
                    LOG.trace("RT connection: Fail safe save, TIME to flushDocument: " + saveDocumentTime + "ms");
                    DocumentStateHelper.updateSaveState(getDocSaveStateDirectory(), getId().getContext(), getId().getResource(), false);

                    // send warnings and errors to all clients and tell them clearly that we throw away all
                    // unsaved operations
                    if (errorCode.isError()) {
                        // Every client is hung up with the snapshot's unsaved operations as
                        // rejected.
                        notifyFailedSafeSave(userId, clone, currentMessages, errorCode, Connection.HangUpReceiver.HANGUP_ID);
                    }
                }

                setLastFailSafeSaveError(errorCode);

                // notify all clients about the fail safe save
                if (errorCode.getErrorClass() <= ErrorCode.ERRORCLASS_WARNING) {
                    m_connectionStatus.setFailSafeSaveDone(true);
                    updateClients(new MessageData(null, getConnectionStatusClone()), null);
                    m_connectionStatus.setFailSafeSaveDone(false);
                }
            }
        }

        return errorCode;
    }

    /**
     * Sends the unsaved chunks as rejected operations under the actions key in a hang-up to all
     * clients, then sends the flush error info. A failed hang-up is only logged.
     */
    private void notifyFailedSafeSave(final ID editorId, final ConnectionStatus connectionStatus, final List<MessageChunk> pendingMessages, final ErrorCode errorCode, final Connection.HangUpReceiver hangupReceiver) {
        try {
            // sending back all pending operations as rejected operations
            JSONObject rejectedOps = new JSONObject();
            JSONArray operations = new JSONArray();

            for (MessageChunk chunk : pendingMessages) {
                OperationHelper.appendOperationsFromMessageChunk(operations, chunk);
            }

            rejectedOps.put("actions", operations);
            sendHangUp(editorId, connectionStatus, errorCode, getRestoreData(), rejectedOps, Connection.HangUpReceiver.HANGUP_ID, null);
        } catch(Exception e) {
            LOG.error("RT connection: Exception caught while trying to notify clients about failed fail safe save", e);
        }
        impl_sendFlushInfoOnError(errorCode, editorId, true);
    }

    /**
     * Drops every queued operation and counts it as a save, so time-based fail-safe saves start
     * over.
     */
    @Override
    public void resetOperationQueue() {
        syncClearMessageChunkList();
        setLastSaveTime();
    }

    /**
     * Tells the requester its edit-rights request was declined because a save or rename is
     * running, together with the current status.
     */
    private void sendDeclineEditRights(final ID fromId, final ErrorCode errorCode) throws OXException {
        final Message  returnMessage = new Message();
        final MessageData messageData = new MessageData(null, getConnectionStatusClone(),
            MessageHelper.finalizeJSONResult(ErrorCode.SWITCHEDITRIGHTS_NOT_POSSIBLE_SAVE_IN_PROGRESS_WARNING) );
        returnMessage.setFrom(fromId);
        returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
            new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "declinedacquireeditrights")).build()));

        relayToID(returnMessage, fromId);
        LOG.debug("RT connection: Relaying [declinedacquireeditrights] to client requested edit rights - save in progress, applied from: " + fromId.toString());
    }

    /**
     * Central edit-rights request. With no editor, or with a forced switch, the requester takes
     * over at once. Otherwise a handover starts with timers and prepare-losing messages, unless
     * one is already pending. Silent mode changes state without messages or a flush.
     */
    private void acquireEdit(final Session session, final ID fromId, boolean silent, boolean forceSwitch) throws OXException {
        Session curSession = session;
        String displayUserName = "";

        // try to retrieve the session from the given connection id
        if ((null == curSession) && isValidID(fromId)) {

        	try {
        		curSession = fromId.toSession();
        	}
        	catch (OXException e) {
                LOG.error("RT connection: acquireEdit catches exception while retrieving session from sender ID. ", e);
        	}
        }

        // The display name is taken only from a ServerSession's user, and stays empty otherwise.
        if ((null != curSession) && (curSession instanceof ServerSession)) {
            final User curUser = ((ServerSession) curSession).getUser();

            displayUserName = (null != curUser) ? curUser.getDisplayName() : "";
        }

        if (isValidID(fromId)) {

            String wantsEditRightsUserId = "";
            String hasEditRightsUserId = "";

            synchronized(m_connectionStatus) {
                wantsEditRightsUserId = m_connectionStatus.getWantsEditRightsUserId();
                hasEditRightsUserId = m_connectionStatus.getCurrentEditingUserId();
            }

            FlushDocumentRenameRunnable currentFlushDocumentRunnable = null;

            synchronized(getSyncAccess()) {
                currentFlushDocumentRunnable = asyncFlushDocRunnable;
            }

            // Edit rights cannot move while an asynchronous rename still has to flush and reload
            // as the current editor.
            if (null != currentFlushDocumentRunnable) {
                LOG.debug("RT connection: Asynchronous rename in progress - cannot change edit rights.");
                sendDeclineEditRights(fromId, ErrorCode.SWITCHEDITRIGHTS_NOT_POSSIBLE_SAVE_IN_PROGRESS_WARNING);
                return;
            }

            // Waits up to ten seconds for a running save before declining. This keeps a handover
            // from interleaving with a save of the old editor's queue.
            if (isSaveInProgressWithWait(WAIT_FOR_SAVEINPROGRESS_EDITRIGHTS)) {
                LOG.debug("RT connection: Save in progress - not possible to change edit rights.");
                sendDeclineEditRights(fromId, ErrorCode.SWITCHEDITRIGHTS_NOT_POSSIBLE_SAVE_IN_PROGRESS_WARNING);
                return;
            }

            if (StringUtils.isNotEmpty(hasEditRightsUserId)) {
                // intercept acquire rights message from an editor
                final ID currentEditorId = new ID(hasEditRightsUserId);

                // A repeated request from the editor itself is ignored, so it does not start a
                // handover to itself.
                if (fromId.equals(currentEditorId)) {
                    LOG.debug("RT connection: Ignore [acquireedit] from editor");
                    // returning immediately as the editor has send his acquireedit message again
                    return;
                }
            }

            // if forceSwitch is specified we do not need to sync the edit rights with the current editor
            if ((StringUtils.isEmpty(hasEditRightsUserId)) || forceSwitch) {
                String wantsToEdit = "";
                ConnectionStatus connectionStatus = null;

                LOG.debug("RT connection: acquireedit no current editor found, editor now: " + fromId.toString() + ", wants to edit:" + wantsEditRightsUserId);

                synchronized(m_connectionStatus) {
                    m_connectionStatus.setCurrentEditingUser(fromId.toString(), displayUserName);

                    // reset wantsEditRights if there is a pending switch edit rights for the same user
                    // who now will gain edit rights
                    if (wantsEditRightsUserId.equals(fromId.toString())) {
                        m_connectionStatus.setWantsEditRightsUser("", "");
                    }

                    // stop alive timeout timer as soon as an editor has joined
                    cancelAliveTimeoutTimer();
                    // and also stop any prepare timeout timer
                    cancelPrepareLosingEditRightsTimer();
                    wantsToEdit = m_connectionStatus.getWantsEditRightsUserId();
                    connectionStatus = m_connectionStatus.clone();
                }

                if (!silent) {
                    LOG.debug("RT connection: Relaying [updateClients] to all clients, editor:" + fromId.toString() + ", wants to edit:" + wantsToEdit);
                    updateClients( new MessageData(null, connectionStatus), null);
                    // Saves the queue as the new editor and sets the next save to create a
                    // version, so edits from different editors are kept apart.
                    flushDocumentAndSetCreateVersion(curSession, fromId, false, false, false, true, false);
                }
            }
            else if (!StringUtils.isEmpty(hasEditRightsUserId)) {

                if (StringUtils.isEmpty(wantsEditRightsUserId)) {
                    final ID currentEditorId = new ID(hasEditRightsUserId);
                    Message returnMessageLose = null;
                    Message returnMessageGet = null;
                    MessageData messageData = null;

                    // Restarting both timers under the status lock keeps their start consistent
                    // with setting the requester.
                    synchronized(m_connectionStatus) {
                        // stop existing timer for an ongoing switch edit rights
                        cancelAliveTimeoutTimer();
                        cancelPrepareLosingEditRightsTimer();

                        // restart the timers
                        startPrepareLosingEditRightsTimer(session, currentEditorId);
                        // start also another timer to restart editor rights in the case that
                        // the editor doesn't respond within a timeout period
                        startAliveTimeoutTimer(session, currentEditorId);

                        m_connectionStatus.setWantsEditRightsUser(fromId.toString(), displayUserName);

                        if (!silent) {
                            returnMessageLose = new Message();
                            returnMessageGet = new Message();
                            messageData = new MessageData(null, m_connectionStatus.clone(), null);
                        }
                    }

                    // Both the requester and the editor get the same status snapshot: the
                    // requester on the accepted channel, the editor on the prepare-losing channel.
                    if (!silent) {
                        // send message to wanting client
                        if (null == returnMessageGet) {
                            returnMessageGet = new Message();
                        }

                        returnMessageGet.setFrom(fromId);
                        returnMessageGet.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                            new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "acceptedacquireeditrights")).build()));
                        LOG.debug("RT connection: Relaying [acceptedacquireeditrights] to client requested edit rights, applied from: " + fromId.toString());

                        relayToID(returnMessageGet, fromId);

                        // send message to the user who currently have edit rights
                        if (null == returnMessageLose) {
                            returnMessageLose = new Message();
                        }

                        returnMessageLose.setFrom(currentEditorId);
                        returnMessageLose.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                            new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "preparelosingeditrights")).build()));

                        LOG.debug("RT connection: Relaying [preparelosingeditrights] to client with edit rights, to: " + currentEditorId.toString());
                        relayToID(returnMessageLose, currentEditorId);
                    }
                }
                else {
                    final ID wantsEditorRightsId = new ID(wantsEditRightsUserId);

                    // send a detailed message to the client requesting edit rights while a switch is pending
                    // only send it to the requester (still a requester and not already an editor)
                    if (!fromId.equals(wantsEditorRightsId) && (!silent)) {
                        final Message returnMessage = new Message();
                        final MessageData messageData = new MessageData(null, getConnectionStatusClone(),
                            MessageHelper.finalizeJSONResult(ErrorCode.SWITCHEDITRIGHTS_IN_PROGRESS_WARNING));

                        returnMessage.setFrom(fromId);
                        returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                            new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "declinedacquireeditrights")).build()));

                        LOG.debug("RT connection: Relaying [declinedacquireeditrights] to client requested edit rights while there is a switch in progress, applied from: " + fromId.toString());
                        LOG.debug("RT connection: Relaying [declinedacquireeditrights], wantsEditorRights=" + wantsEditRightsUserId + ", editor=" + hasEditRightsUserId);

                        relayToID(returnMessage, fromId);
                    }
                }
            }
        }
    }

    /**
     * Resets the alive countdown while a handover is pending, and does nothing otherwise.
     */
    protected void needMoreTime(Session serverSession, ID fromId) {
        AliveTimeoutRunnable aliveTimeoutRunnable = m_aliveTimeoutRunnable;

        if (aliveTimeoutRunnable != null) {
            aliveTimeoutRunnable.resetTime();
            LOG.debug("RT connection: Client sends alive message. Increases time-out for client " + (fromId != null ? fromId.toString() : "unknown") + " losing edit rights");
        }
    }

    /**
     * Completes a handover when the editor agrees or a timeout fires. It stops the timers, saves
     * the queue and passes edit rights to the requester. Without a requester only the timers are
     * stopped. On timeout the sender is marked inactive and the save may leave the document dirty.
     */
    protected void canLoseEditRights(Session session, ID fromId, final int clientOSN, Timeout timeout) {
        int serverOSN = clientOSN;
        ID currentEditorId = null;
        ID newEditorId = null;
        boolean editRightsChanged = false;
        boolean canBeDirty = false;


        synchronized(m_connectionStatus) {
            final String sOldEditorId = m_connectionStatus.getCurrentEditingUserId();
            final String sWantsEditorId = m_connectionStatus.getWantsEditRightsUserId();

            // Without an editor there is nothing to hand over, so the message is ignored.
            if (!StringUtils.isNotEmpty(sOldEditorId)) {
                LOG.debug("RT connection: 'canloseeditright' message received, but no known editor. Ignoring message!");
                return;
            }
            currentEditorId = new ID(sOldEditorId);

            // consume old edit rights and set new user as the next editor only if we receive a timeout or an explicitly canloseeditrights triggered
            // by the current editor
            if (Timeout.isTimeout(timeout) || (currentEditorId != null && currentEditorId.equals(fromId))) {
                editRightsChanged = true;

                if (StringUtils.isNotEmpty(sWantsEditorId)) {
                    newEditorId = new ID(sWantsEditorId);
                }

                serverOSN = m_connectionStatus.getOperationStateNumber();

                cancelAliveTimeoutTimer();
                cancelPrepareLosingEditRightsTimer();
            }

            // set the state dirty if the connection switches edit rights because of a non responsive editor
            if (Timeout.isTimeout(timeout)) {
                canBeDirty = true;
                // Example with default configuration: a prepare-losing timeout marks the sender
                // inactive for 60000 / 1000 = 60 seconds, and an alive timeout for 20000 / 1000 =
                // 20 seconds.
                int inactivityTime = (timeout == Timeout.TM_SWITCH_EDITRIGHTS) ? (m_nMaxTimeForSendingLastActions/1000) : (m_nMaxTimeForNonRespondingEditClient/1000);
                m_connectionStatus.disableActiveUser(fromId.toString(), inactivityTime);
            }
        }

        // check if a different editor or the editor will lose edit rights
        if (editRightsChanged && (null != newEditorId)) {
            // inform the current editor via hang up if his osn is inconsistent with the server osn
            if (!Timeout.isTimeout(timeout)) {
                // An editor reporting a higher OSN than the server has operations the server never
                // received, so it is hung up instead of silently losing them.
                if ((clientOSN > serverOSN) && (null != currentEditorId)) {
                    try {
                        sendHangUp(fromId, getConnectionStatusClone(), ErrorCode.HANGUP_INVALID_OSN_DETECTED_ERROR, getRestoreData(), null, Connection.HangUpReceiver.HANGUP_ID,
                           "Relaying [hangup] to client that has recently lost edit rights due to inconsitent osn, called from: " + fromId.toString()
                           + " with client-osn: " + String.valueOf(clientOSN) + " server-osn: " + String.valueOf(serverOSN));
                    }
                    catch (Exception e) {
                        LOG.error("RT connection: Exception while sending [hangup] to editor client due to inconsistent OSN", e);
                    }
                }
            }

            // setup timer to switch edit rights in case of a bad client
            // this runnable gets the wantsEditRights status and change
            // the editor to the new editor
            startCompleteEditRightsTimer(session, newEditorId);

            // make a final save for this instance and create a new version
            flushDocumentAndSetCreateVersion(session, fromId,  false, false, false, true, canBeDirty);

            // The timer is cancelled only after the flush, and the switch is then completed
            // directly.
            cancelCompleteEditRightsTimer();
            completeEditRightsSwitch(session, newEditorId);
        }
    }

    /**
     * Makes the requester the editor and clears the wish. Other clients get the plain status; the
     * new editor gets it together with a backup-file warning when it could not write one.
     */
    private void completeEditRightsSwitch(Session session, ID newEditorId) {
        ConnectionStatus statusToSend = null;

        synchronized(m_connectionStatus) {
            m_connectionStatus.setCurrentEditingUser(newEditorId.toString(), m_connectionStatus.getWantsEditRightsUserName());
            m_connectionStatus.setWantsEditRightsUser("","");

            statusToSend = m_connectionStatus.clone();
            LOG.debug("RT connection: Switching edit rights to client: " + newEditorId);
        }

        if (statusToSend != null) {
            // send to all clients except the new sender
            updateClientsExceptSender(new MessageData(null, statusToSend), newEditorId);

            // send to new editor together with possible backup warnings
            ErrorCode errorCode = ErrorCode.NO_ERROR;

            try {
                final UserData  userData = getUserData(newEditorId);

                if (!canCreateOrWriteBackupFile(newEditorId.toSession(), userData.getFolderId(), m_encryptDocument)) {
                    errorCode = ErrorCode.BACKUPFILE_WONT_WRITE_WARNING;
                }
            }
            catch(Exception e) {
                LOG.error("Exception caught while trying to determine permission for possible backup file", e);
            }

            updateClient(new MessageData(null, statusToSend, MessageHelper.finalizeJSONResult(errorCode)), newEditorId);
        }
    }

    /**
     * Tells the pending new editor that a long save delays the handover. Any failure is only
     * logged.
     */
    protected void sendWaitingMessageToNewEditor(ID newEditorId) {
        if (null != newEditorId) {
            try {
                final Message returnMessage = new Message();
                // send warning to the new editor, that we need more time to continue
                final MessageData messageData = new MessageData(null, getConnectionStatusClone(),
                    MessageHelper.finalizeJSONResult(ErrorCode.SWITCHEDITRIGHTS_NEEDS_MORE_TIME_WARNING));

                returnMessage.setFrom(newEditorId);
                returnMessage.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                    new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "infomessage")).build()));

                LOG.debug("RT connection: Relaying [infomessage] to client requested edit rights, because a flushDocument needs more time" + newEditorId.toString());
                relayToID(returnMessage, newEditorId);
            }
            catch (Exception e) {
                LOG.error("RT connection: Exception caught while trying to send message to future editor to wait, because of a lengthly save document", e);
            }
        }
    }

    /**
     * Adds a resource to the resource manager and to restore. It either adopts an existing managed
     * resource by its ID, or decodes a base64 data URL and stores the bytes under their CRC32.
     */
    private JSONObject addResource(Session session, JSONObject jsonRequest) {
        final JSONObject jsonResult = new JSONObject();

        if ((null != session) && (null != jsonRequest)) {
            final String managedResourceId = jsonRequest.optString("resourceid", "");

            if (StringUtils.isNotEmpty(managedResourceId)) {
                final Resource managedResource = m_resourceManager.createManagedResource(managedResourceId);
                if (null != managedResource) {
                    m_resourceManager.addResource(managedResource);
                    pushAddResourceForRestore(managedResource);
                    LOG.debug("RT connection: addResource added resource " + managedResourceId + "to resourceManager.");

                    try {
                        jsonResult.put("resourceid", managedResource.getManagedId());
                    }
                    catch (JSONException e) {
                        LOG.error("RT connection: addResource - could not retrieve managed resource id");
                    }
                }
                else {
                    LOG.error("RT connection: addResource - managed resource could not be retrieved from id: " + managedResourceId);
                }
            }
            else {
                String data64  = jsonRequest.optString("dataurl", "");
                byte[] data = null;

                if (null != data64) {
                    final String searchPattern = "base64,";
                    int pos = data64.indexOf(searchPattern);

                    // 'search for base64' or skip to the char after the last character specified in searchPattern
                    if ((-1 != pos) && !((pos += searchPattern.length()) >= (data64.length() - 1))) {
                        data = Base64.decode(data64.substring(pos));
                    }
                }
                if ((data != null) && (data.length > 0)) {
                    String fileName = jsonRequest.optString("filename", "");
                    final String fileExtension = FileHelper.getExtension(fileName);
                    String newExtension = jsonRequest.optString("add_ext", "");
                    // A missing added extension falls back to the extension of the supplied file
                    // name.
                    if (newExtension.length() < 1) {
                        newExtension = fileExtension;
                    }
                    int crc32 = jsonRequest.optInt("add_crc32", 0);
                    // A client-supplied CRC32 is trusted as given, and is computed from the bytes
                    // only when absent or 0.
                    if (0 == crc32) {
                        crc32 = Resource.getCRC32(data);
                    }
                    final long uid = m_resourceManager.addResource(crc32, data);
                    LOG.debug("RT connection: addResource added resource " + Long.toString(uid) + "to resourceManager.");
                    pushAddResourceForRestore(m_resourceManager.getResource(uid));
                    try {
                        final String resourceName = ResourceHelper.getResourceName(m_fileHelper.getDocumentFormat(), uid, newExtension);
                        if (null != resourceName) {
                            jsonResult.put("added_filename", resourceName);
                        }
                    }
                    catch (Exception e) {
                        LOG.error("RT connection: addResource catches exception adding filename to JSON result. " , e);
                    }
                }
            }
        }

        return MessageHelper.checkJSONResult(jsonResult);
    }

    /**
     * Returns the current document, or a mail or groupware attachment, as a data URL or other
     * return type. The document source includes unsaved chunks, and native output can be converted
     * to PDF.
     */
    private JSONObject getDocument(final ServerSession session, final UserData userData, JSONObject jsonRequest) {
        final JSONObject jsonResult = new JSONObject();

        if ((null != session) && (null != jsonRequest)) {
            final String documentFormat = jsonRequest.optString("documentformat", "native");
            final String returnType = jsonRequest.optString("returntype", "dataurl");
            final String source = jsonRequest.optString("source", "file");
            final String folder = jsonRequest.optString("folder");
            final String id = jsonRequest.optString("id");
            final String module = jsonRequest.optString("module");
            final String attachment = jsonRequest.optString("attachment");
            ArrayList<MessageChunk> currentMessages = null;
            InputStream pdfDocumentStm = null;
            InputStream documentStm = null;

            // The queue is snapshotted before resolving, so concurrent edits cannot change the
            // chunk list while the stream is built.
            synchronized(getSyncAccess()) {
                currentMessages = getMessageChunkClone();
            }

            try {
                ErrorCode errorCode = ErrorCode.NO_ERROR;

                if (source.equals("mail")) {
                    try {
                        final MailPart part = MailServletInterface.getInstance(session).getMessageAttachment(folder, id, attachment, false);

                        if (part != null) {
                            documentStm = part.getInputStream();
                        }
                    }
                    catch (Exception e) {
                        LOG.error("RT connection: getDocument catches exception trying to retrieve input stream from mail part. " , e);
                    }
                }
                else if (source.equals("tasks") || source.equals("calendar") || source.equals("contacts")) {
                    try {
                        // Folder, attachment, module and ID must be numeric here. A parse failure
                        // is caught and leaves no stream.
                        documentStm = Attachments.getInstance().getAttachedFile(session, Integer.parseInt(folder), Integer.parseInt(attachment), Integer.parseInt(module), Integer.parseInt(id), session.getContext(), session.getUser(), session.getUserConfiguration());
                    }
                    catch (Exception e) {
                        LOG.error("RT connection: getDocument catches exception trying to retrieve input stream from task attachment. " , e);
                    }
                }
                else {
                    final OXDocument oxDocument = new OXDocument(session, getServices(), userData, m_fileHelper, false, m_resourceManager, m_storageHelper, isDebugOperations(), null );
                    final OXDocument.ResolvedStreamInfo docStreamInfo = oxDocument.getResolvedDocumentStream(ImExportHelper.getExporter(getServices(), m_fileHelper), getResourceManager(), currentMessages, null, false, false, false);

                    if (null != docStreamInfo) {
                        documentStm = docStreamInfo.resolvedStream;
                        errorCode = docStreamInfo.errorCode;
                    }
                    else {
                        errorCode = ErrorCode.SAVEDOCUMENT_FAILED_ERROR;
                    }
                }

                if (null != documentStm) {
                    String fileName = jsonRequest.optString("filename", "document");
                    String mimeType = jsonRequest.optString("mimetype", "");

                    // Conversion happens only when the stream resolved without error and a
                    // converter service exists. Otherwise the native stream is returned unchanged.
                    if (documentFormat.equals("pdf") && (errorCode == ErrorCode.NO_ERROR)) {
                        final IDocumentConverter documentConverter = ServiceLookupRegistry.get().getService(IDocumentConverter.class);

                        if (null != documentConverter) {
                            final HashMap<String, Object> jobProperties = new HashMap<String, Object>(8);
                            final HashMap<String, Object> resultProperties = new HashMap<String, Object>(8);

                            jobProperties.put("InputStream", documentStm);
                            jobProperties.put("info_Filename", fileName);

                            pdfDocumentStm = documentConverter.convert("pdf", jobProperties, resultProperties);

                            // close native document stream and assign pdf document document stream
                            IOUtils.closeQuietly(documentStm);
                            // The PDF stream takes over as the stream to return. Nulling the PDF
                            // reference keeps the finally block from closing it twice.
                            documentStm = pdfDocumentStm;
                            pdfDocumentStm = null;

                            fileName = StringUtils.isEmpty(fileName) ? "unknown" : fileName;
                            fileName = FileHelper.getFileNameWithReplacedExtension(fileName, "pdf", m_encryptDocument);
                            mimeType = "application/pdf";
                        }
                    }

                    // Without a supplied MIME type, the type is derived from the possibly renamed
                    // file name.
                    if (mimeType.length() < 1) {
                        mimeType = DocFileHelper.getMimeType(fileName);
                    }

                    if (null != documentStm) {
                        OperationHelper.appendData(m_resourceManager, jsonResult, documentStm, returnType, mimeType);

                        if (!jsonResult.isEmpty()) {
                            try {
                                jsonResult.put("resourcename", fileName);
                                jsonResult.put("mimetype", mimeType);
                            }
                            catch (JSONException e) {
                                LOG.error("RT connection: getDocument catches exception setting resource name/mimetype to JSON result. " , e);
                            }
                        }

                        IOUtils.closeQuietly(documentStm);
                    }
                }
            }
            finally {
                IOUtils.closeQuietly(documentStm);
                IOUtils.closeQuietly(pdfDocumentStm);
            }
        }

        return MessageHelper.checkJSONResult(jsonResult);
    }

    /**
     * Renames the document. With persistent IDs the file is renamed at once. Otherwise one
     * background thread flushes and renames, reporting a save-in-progress warning, and further
     * renames during it fail.
     */
    private DocFileHelper.RenameResult renameDocument(Session session, ID id, JSONObject jsonRequest) {
        String requestedNewFileName = "";
        DocFileHelper.RenameResult result = new DocFileHelper.RenameResult();

        try {
            if ((null != session) && (null != jsonRequest) && (null != m_fileHelper) && jsonRequest.has("fileName")) {
                final UserData  userData = getUserData(id);
                final StorageHelper storageHelper = new StorageHelper(getServices(), session, userData.getFolderId());
                FlushDocumentRenameRunnable currentAsyncFlushDocRunnable = null;

                synchronized(getSyncAccess()) {
                    currentAsyncFlushDocRunnable = asyncFlushDocRunnable;
                }

                requestedNewFileName = jsonRequest.getString("fileName");

                // check if persistent IDs are supported by the underlying file storage
                // that means we don't need to wait for a connection close to rename the document
                if (storageHelper.supportsPersistentIDs()) {
                    result = m_fileHelper.renameDocument(session, requestedNewFileName, userData.getFolderId(), userData.getFileId());

                    // On success, we have to update the recent file list item, too
                    if (result.errorCode.isNoError()) {
                        // After a rename the document no longer counts as untouched, so onDispose
                        // keeps it.
                        setModified(); // no longer allow to remove temporatory file
                        final RecentFileListManager recentFileListManager = new RecentFileListManager(getServices(), session);
                        JSONObject newFileDescriptor = FileDescriptor.createJSONObject(result.metaData, null);
                        RecentFileListHelper.updateFileInRecentFileList(recentFileListManager, getAppType(), userData.getFileId(), newFileDescriptor, getLastSaveTime());
                    }
                }
                else if (null == currentAsyncFlushDocRunnable) {
                    synchronized(getSyncAccess()) {
                        currentAsyncFlushDocRunnable = new FlushDocumentRenameRunnable(this, session, id, userData, requestedNewFileName);
                        asyncFlushDocRunnable = currentAsyncFlushDocRunnable;
                    }

                    // The rename thread later calls completeAsyncRename, which clears this
                    // runnable and tells the clients to reload.
                    final Thread thread = new Thread(asyncFlushDocRunnable);
                    thread.start();
                    result.errorCode = ErrorCode.RENAMEDOCUMENT_SAVE_IN_PROGRESS_WARNING;
                    result.jsonResult.put("error", result.errorCode.getAsJSON());
                }
                else {
                    result.errorCode = ErrorCode.RENAMEDOCUMENT_NOT_POSSIBLE_IN_PROGRESS_ERROR;
                    result.jsonResult.put("error", result.errorCode.getAsJSON());
                }
            }

            // Only a direct rename that succeeded and returned metadata fills in the new name,
            // version and sanitized name.
            if ((null != result) && (result.errorCode == ErrorCode.NO_ERROR) && (null != result.metaData)) {
                // on success, return the database entry
                result.jsonResult.put("fileName", result.metaData.getFileName());
                result.jsonResult.put("fileVersion", result.metaData.getVersion());
                result.jsonResult.put("com.calralia.file.sanitizedFilename", FileNameTools.sanitizeFilename(result.metaData.getFileName()));
                result.jsonResult.put("error", result.errorCode.getAsJSON());

                // update last known meta data after rename successful
                synchronized(getSyncAccess()) {
                    // The new metadata keeps the previous lock owner, because the rename result
                    // carries no lock information.
                    final int lockedByUserId = m_lastKnownMetaData.getLockedByUserId();
                    final String lockedByUser = m_lastKnownMetaData.getLockedByUser();
                    m_lastKnownMetaData =  new DocumentMetaData(result.metaData, lockedByUser, lockedByUserId);
                }
            }
            else {
                result.jsonResult.put("error", result.errorCode.getAsJSON());
            }
        }
        catch (JSONException e) {
            LOG.warn("RT connection: renameDocument - failed to rename document to " + requestedNewFileName, e);
            try {
                result.errorCode = ErrorCode.RENAMEDOCUMENT_FAILED_ERROR;
                result.jsonResult.put("error", ErrorCode.RENAMEDOCUMENT_FAILED_ERROR.getAsJSON());
            }
            catch (JSONException je) {
                LOG.error("RT connection: renameDocument catches exception trying to set rename result to JSON object. ", je);
            }
        }

        MessageHelper.checkJSONResult(result.jsonResult);
        return result;
    }

    // completes an asynchronous rename and tells the clients to reload the renamed document
    protected void completeAsyncRename(Session session, ID id, UserData userData, String newFileName, ErrorCode errorCode) {
        DocFileHelper.RenameResult result = new DocFileHelper.RenameResult();

        // On success the file is renamed and the recent list is updated. A renameandreload message
        // goes to the editor first, and then to everyone else after two seconds.
        if (errorCode.isNoError()) {
            try {
                if ((null != session) && (null != userData) && StringUtils.isNotEmpty(newFileName)) {
                    result = m_fileHelper.renameDocument(session, newFileName, userData.getFolderId(), userData.getFileId());
                    setModified(); // no longer allow to remove temporatory file
                    RecentFileListManager recentFileListManager = new RecentFileListManager(getServices(), session);
                    JSONObject newFileDescriptor = FileDescriptor.createJSONObject(result.metaData, null);
                    if(newFileDescriptor != null) {
                        RecentFileListHelper.updateFileInRecentFileList(recentFileListManager, getAppType(), userData.getFileId(), newFileDescriptor, getLastSaveTime());
                    }
                } else {
                    // Missing session, user data or name counts as a failed rename, and the
                    // clients are still told.
                    result.errorCode = ErrorCode.RENAMEDOCUMENT_FAILED_ERROR;
                }
                // tell the client that we completed the rename
                Message message = new Message();
                final JSONObject jsonResult = result.errorCode.getAsJSONResultObject();
                try {
                    jsonResult.put("fileId", result.newFileId);
                    if (null != result.metaData) {
                        jsonResult.put("fileName", result.metaData.getFileName());
                    }
                } catch (JSONException e) {} // NOPMD
                final MessageData messageData = new MessageData(null, null, jsonResult);
                message.setFrom(id);
                message.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                    new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "renameandreload")).build()));
                // sending to the editor first
                relayToID(message, id);
                // relaying to all clients EXCEPT the sender after a short delay
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {}
                relayToAllExceptSender(message);
            }
            catch (OXException e) {
                LOG.error("RT connection: async rename of document failed due to exception", e);
            }
        }
        else {
            Message message = new Message();
            final JSONObject jsonResult = errorCode.getAsJSONResultObject();
            final MessageData messageData = new MessageData(null, null, jsonResult);
            message.setFrom(id);
            message.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(
                new PayloadElement(messageData, MessageData.class.getName(), getComponentID(), "renameandreload")).build()));
            try {
                relayToID(message, id);
            }
            catch (OXException e) {
                LOG.error("RT connection: cannot sent message that document save for async rename failed", e);
            }
        }
        // Cleared on every path that returns normally, which allows edit-rights changes and new
        // renames again.
        synchronized(getSyncAccess()) {
            asyncFlushDocRunnable = null;
        }
    }

    /**
     * Copies the current document, unsaved chunks included, into a target folder as a normal file
     * or a template. It picks a folder and name when none are given and reports success or failure
     * under the error key.
     */
    private JSONObject copyDocument(Session session, ID id, JSONObject jsonRequest) {
        JSONObject jsonResult = new JSONObject();

        // session, user and storage informations
        final UserData userData = getUserData(id);

        // request parameters
        String targetFolder = "";
        boolean asTemplate = false;

        try {
            String newFileName = null;

            if ((null != session) && (null != jsonRequest) && (null != m_fileHelper) && (null != userData)) {
                // check whether we can generate a document copy
                boolean bCreateDocumentCopy = true;

                // retrieve request parameters
                targetFolder = jsonRequest.optString("targetFolder");
                newFileName = jsonRequest.optString("fileName");
                asTemplate = jsonRequest.optBoolean("asTemplate");

                // check target folder permission if a target folder is specified, else use current or default target folder
                if ((null == targetFolder) || (targetFolder.length() == 0)) {
                    boolean bCanUseFolder = false;

                    if (!asTemplate) {
                        final IDBasedFolderAccessFactory folderFactory = ServiceLookupRegistry.get().getService(IDBasedFolderAccessFactory.class);
                        final IDBasedFolderAccess folderAccess = ((null != folderFactory) && (null != session)) ? folderFactory.createAccess(session) : null;
                        int permissions[] = null;

                        // get the folder id of the original document
                        targetFolder = userData.getFolderId();
                        permissions = FolderHelper.getFolderPermissions(folderAccess, targetFolder);

                        if (null != permissions) {
                            bCanUseFolder = (permissions[2] >= FileStoragePermission.CREATE_OBJECTS_IN_FOLDER) && (permissions[1]  > 0);
                        }
                    }

                    if (!bCanUseFolder) {
                        targetFolder = DocFileHelper.getUserDocumentsFolderId(session, getServices());

                        if (null == targetFolder) {
                            jsonResult.put("error", ErrorCode.COPYDOCUMENT_USERFOLDER_UNKOWN_ERROR.getAsJSON());
                            bCreateDocumentCopy = false;
                        }
                    }
                }

                // retrieve the current filename of the document if it was not supplied bei the caller
                if (StringUtils.isEmpty(newFileName)) {
                    try {
                        newFileName = m_fileHelper.getFilenameFromFile(session, userData.getFileId());
                    }
                    catch (OXException e) {
                        newFileName = null;
                    }

                    if (null == newFileName) {
                        jsonResult.put("error", ErrorCode.COPYDOCUMENT_FILENAME_UNKNOWN_ERROR.getAsJSON());
                        bCreateDocumentCopy = false;
                    }
                }

                if (bCreateDocumentCopy) {
                    ErrorCode errorCode = impl_copyDocument(session, userData.getFolderId(), userData.getFileId(), targetFolder, newFileName, asTemplate, jsonResult);
                    jsonResult.put("error", errorCode.getAsJSON());
                }
            }
            else {
                try {
                    jsonResult.put("error", ErrorCode.COPYDOCUMENT_FAILED_ERROR.getAsJSON());
                } catch (JSONException je) {
                    LOG.error("RT connection: copyDocument catches exception trying to set result to JSON object. ", je);
                }
            }
        }
        catch (JSONException e) {
            LOG.warn("RT connection: copyDocument - failed to copy document.", e);
            try {
                jsonResult.put("error", ErrorCode.COPYDOCUMENT_FAILED_ERROR.getAsJSON());
            }
            catch (JSONException je) {
                LOG.error("RT connection: copyDocument catches exception trying to set result to JSON object. ", je);
            }
        }
        return MessageHelper.checkJSONResult(jsonResult);
    }

    /**
     * Reads version, OSN and error from a loaded document and checks them against the given known
     * state.
     */
    private boolean impl_checkConsistencyOfLoadedDocument(final String currDocVersion, final int currDocOSN, final int currOSN, final OXDocument aDocument) {
        Validate.notNull(aDocument, "OXDocument must not be null!");

        final String docVersion = aDocument.getVersion();
        final int docOSN = aDocument.getUniqueDocumentId();
        final ErrorCode docError = aDocument.getLastError();

        return impl_checkConsistencyOfLoadedDocument(currDocVersion, currDocOSN, currOSN, docVersion, docOSN, docError);
    }

    /**
     * Example: the known version is "5" with document OSN 120. A loaded document with version "5"
     * and OSN 118 is consistent, because 120 ≥ 118, while version "6" or OSN 121 is not. Two null
     * versions count as equal, and a document with an error is never consistent.
     */
    private boolean impl_checkConsistencyOfLoadedDocument(final String currDocVersion, final int currDocOSN, final int currOSN, final String docVersion, final int docOSN, final ErrorCode docErrorCode) {
        boolean consistent = false;

        if (docErrorCode.isNoError()) {
            final boolean versionOk = (currDocVersion == null) ? (currDocVersion == docVersion) : currDocVersion.equals(docVersion);

            consistent = versionOk && (currDocOSN >= docOSN);

            if (!consistent) {
                LOG.debug("RT connection: Client loaded document. Consistency check result: " + consistent +
                    " with last known version: " + currDocVersion + ", osn: " + currOSN  + ", doc osn: " + currDocOSN +
                    " and loaded document version: " + docVersion + ", osn: " + docOSN);
            }
        }

        return consistent;
    }

    /**
     * Writes the resolved current document as a new file in a transaction. A template copy may
     * switch MIME type and extension to a template format, and the ID, folder, version, name and
     * MIME type of the new file are returned.
     */
    private ErrorCode impl_copyDocument(Session session, final String folderId, final String fileId, final String targetFolder, final String fileName, final boolean asTemplate, JSONObject jsonResult) {
        ErrorCode errorCode = ErrorCode.COPYDOCUMENT_FAILED_ERROR;

        if ((null != session) && (null != targetFolder) && (null != fileName)) {
            final IDBasedFileAccess fileAccess = getFileAccess(session);
            InputStream documentStm = null;
            boolean rollback = false;
            boolean giveUp = false;

            if (null != fileAccess) {
                // The copy waits up to 5000 ms for a running save, so it does not resolve
                // chunks that a save is about to remove. On a timeout it reports
                // GENERAL_SYSTEM_BUSY_ERROR without releasing the slot it did not get.
                boolean canContinue = waitForSaveInProgressAvailableWithTimeout(WAIT_FOR_SAVEINPROGRESS_LOCK);

                if (!canContinue) {
                    errorCode = ErrorCode.GENERAL_SYSTEM_BUSY_ERROR;
                    return errorCode;
                }

                // The copy is stamped with the server OSN, so chunks the file already contains are
                // not applied twice.
                try {
                    ArrayList<MessageChunk>  currentMessages = null;
                    int osn = -1;

                    // receive the message chunk list and the current operation state number
                    synchronized(getSyncAccess()) {
                        currentMessages = getMessageChunkClone();

                        synchronized(m_connectionStatus) {
                            osn = m_connectionStatus.getOperationStateNumber();
                        }
                    }

                    // create a new meta data instance for the target document that will get copied
                    final DefaultFile file = new DefaultFile();
                    final File sourceFile = m_fileHelper.getMetaDataFromFile(session, fileId, FileStorageFileAccess.CURRENT_VERSION);

                    // retrieve the extension, mime type, from the source document
                    String extension = FileHelper.getExtension(sourceFile.getFileName());
                    String mimeType  = sourceFile.getFileMIMEType();

                    // check template state of the source document only if we have to save as template document
                    if (asTemplate && !DocumentFormatHelper.isSupportedTemplateFormat(mimeType, extension)) {
                        final HashMap<String, String> templateFormatInfo = DocumentFormatHelper.getTemplateFormatInfoForDocument(mimeType, extension);

                        if (null != templateFormatInfo) {
                            mimeType = templateFormatInfo.get("MimeType");
                            extension = templateFormatInfo.get("InputType");
                        }
                        else {
                            errorCode = ErrorCode.COPYDOCUMENT_TEMPLATE_FORMAT_UNKOWN_ERROR;
                            giveUp = true;
                        }
                    }

                    if (!giveUp) {
                        // setup new file metadata for the document
                        file.setId(FileStorageFileAccess.NEW);
                        // The new name is the given name plus the chosen extension, so callers
                        // pass a name without an extension.
                        file.setFileName(fileName + "." + extension);
                        file.setFolderId(targetFolder);
                        file.setFileMIMEType(mimeType);
                        file.setDescription(sourceFile.getDescription());

                        final SaveDebugProperties dbgProps = (m_slowSave ? new SaveDebugProperties() : null);
                        if (null != dbgProps) {
                            setupSaveDebugProperties(dbgProps, session);
                        }

                        // get current document stream from current document
                        final OXDocument oxDocument = new OXDocument(session, getServices(), folderId, fileId, m_fileHelper, m_newDocLoaded, m_resourceManager, m_storageHelper, isDebugOperations(), dbgProps);

                        // setup current document unique OSN (just in case that we we receive double operations)
                        oxDocument.setUniqueDocumentId(osn);

                        // get resolved document stream
                        final OXDocument.ResolvedStreamInfo docStreamInfo = oxDocument.getResolvedDocumentStream(ImExportHelper.getExporter(getServices(), m_fileHelper), m_resourceManager, currentMessages, null, false, asTemplate, false);
                        // get the resolved stream without debug tasks
                        if ((null != docStreamInfo) && (null != docStreamInfo.resolvedStream) && (docStreamInfo.debugStream == null)) {
                            documentStm = docStreamInfo.resolvedStream;

                            fileAccess.startTransaction();
                            // The flag stays true until commit, so any failure before that rolls
                            // the transaction back in the finally block.
                            rollback = true;

                            LOG.trace("RT connection: [copyDocument] saveDocument using meta data: " + ((null != file) ? file.toString() : "null"));

                            fileAccess.saveDocument(file, documentStm, Long.MAX_VALUE, new ArrayList<File.Field>());
                            fileAccess.commit();
                            rollback = false;

                            // add them to the json result
                            jsonResult.put("id", file.getId());
                            jsonResult.put("folder_id", file.getFolderId());
                            jsonResult.put("version", file.getVersion());
                            jsonResult.put("filename", file.getFileName());
                            jsonResult.put("file_mimetype", file.getFileMIMEType());

                            errorCode = ErrorCode.NO_ERROR;
                        }
                        else {
                            errorCode = (null != docStreamInfo) ? docStreamInfo.errorCode : ErrorCode.COPYDOCUMENT_FAILED_ERROR;
                        }
                    }
                }
                catch (OXException e) {
                    LOG.error("RT connection: impl_copyDocument - failed to copy document.", e);
                    errorCode = ExceptionToErrorCode.map(e, ErrorCode.GENERAL_PERMISSION_CREATE_MISSING_ERROR, true);
                }
                catch(JSONException e) {
                    LOG.error("RT connection: impl_copyDocument - failed to setup result json object");
                }
                finally {
                    if (rollback) {
                        TransactionAwares.rollbackSafe(fileAccess);
                    }

                    TransactionAwares.finishSafe(fileAccess);
                    IOUtils.closeQuietly(documentStm);
                    decSaveInProgress();
                }
            }
        }

        return errorCode;
    }

    /**
     * The status is cloned under its own lock, so callers get a consistent snapshot they can
     * change or send freely.
     */
    public ConnectionStatus getConnectionStatusClone() {
        ConnectionStatus status;

        synchronized(m_connectionStatus) {
            status = m_connectionStatus.clone();
        }
        return status;
    }

    /**
     * Saves the queue with neither force nor final save. Where the storage keeps versions, the
     * next save then creates a new version, and error info for the given client follows.
     */
    protected ErrorCode flushDocumentAndSetCreateVersion(Session session, ID fromId, boolean forceSave, boolean finalSave, boolean editorLeaves, boolean sendHangupOnError, boolean canBeDirty) {
        ErrorCode errorCode = flushDocument(session, fromId, false, false, editorLeaves, sendHangupOnError, canBeDirty);

        // set create version to true if the storage supports file versions
        if (m_storageHelper.supportsFileVersions()) {
            setCreateVersion(true);
        }
        impl_sendFlushInfoOnError(errorCode, fromId, false);
        return errorCode;
    }

    protected ErrorCode flushDocument(final Session session, final ID id, boolean forceSave, final boolean finalSave, final boolean editorLeaves, boolean sendHangupOnError, boolean canBeDirty) {
        final UserData userData = getUserData(id);
        return flushDocument(session, userData, forceSave, finalSave, editorLeaves, sendHangupOnError, canBeDirty);
    }

    /**
     * Main save path. It takes the save slot, snapshots queue and status, checks the stored file
     * against the known version and OSN and saves through OXDocument. Saved chunks are trimmed and
     * the state updated; on error the editor can be hung up with its operations rejected.
     */
    protected ErrorCode flushDocument(final Session session, UserData userData, boolean forceSave, final boolean finalSave, final boolean editorLeaves, boolean sendHangupOnError, boolean canBeDirty) {
        ErrorCode errorCode = ErrorCode.NO_ERROR;
        final long startTime = System.currentTimeMillis();

        if (null != session) {
            // Flush document to file storage
            LOG.debug("RT connection: flushDocument called.");
            if (isDisposed()) {
                LOG.debug("RT connection: flushDocument detected disposed instance - no need to flush");
                return errorCode;
            }

            // set or inc save-in-progress
            final int saveCount = incAndCheckSaveInProgress();

            // Without force, a running save is waited for up to five seconds and then refused. A
            // forced save goes ahead next to it.
            if (saveCount > 0) {
                // there is already a save in progress, wait for it unless the save is forced
                if (!forceSave) {
                    decSaveInProgress();

                    // waiting and check if the save is completed already
                    boolean canContinue = waitForSaveInProgressAvailableWithTimeout(WAIT_FOR_SAVEINPROGRESS_LOCK);

                    // we got a timeout => we cannot conduct a save, the last save is hang up or too slow!
                    if (!canContinue) {
                        LOG.error("RTConnection: Waiting for save lock timed out - previous save is still in progress - giving up, save not possible!");
                        return ErrorCode.SAVEDOCUMENT_SAVE_IN_PROGRESS_ERROR;
                    }
                }
            }

            int osn                          = -1;
            int docOSN                       = -1;
            int currSize                     = 0;
            String version                   = null;
            boolean pendingOperations        = false;
            ConnectionStatus clone           = null;
            final SaveDebugProperties dbgProps =  (m_slowSave ? new SaveDebugProperties() : null );
            ArrayList<MessageChunk> currentMessages = null;

            if (null != dbgProps) {
                setupSaveDebugProperties(dbgProps, session);
            }

            //synchronize on sync objects
            synchronized(getSyncAccess()) {
                pendingOperations = !m_messageChunkList.isEmpty();

                // receive the message chunk list and a cloned connection status instance
                if (pendingOperations) {
                    currentMessages = getMessageChunkClone();

                    synchronized(m_connectionStatus) {
                        clone = m_connectionStatus.clone();
                        osn = m_connectionStatus.getOperationStateNumber();
                        version = m_connectionStatus.getVersion();
                    }
                }
            }

            // An empty queue ends the save early, and the slot taken above is released.
            if (!pendingOperations) {
                LOG.debug("RT connection: No changes in message chunk list found => no need to flush document");
                decSaveInProgress();
                return errorCode;
            }

            LOG.debug("RT connection: Flushing operations, current message chunk list size = " + currentMessages.size());
            LOG.debug("RT connection: Flushing operations, current server osn = " + String.valueOf(osn));
            LOG.debug("RT connection: Flushing operations (before save): last operation in current message chunk list = " + OperationHelper.operationToString(OperationHelper.debugGetLastOperationFromMessageChunkList(currentMessages)));
            final boolean createVersion = getCreateVersion();

            OXDocument oxDocument = null;
            OXDocument.SaveResult saveResult = null;
            boolean consistent = false;

            try {
                // create a new OXDocument instance for this save
                oxDocument = new OXDocument(session, getServices(), userData, m_fileHelper, m_newDocLoaded, m_resourceManager, m_storageHelper, isDebugOperations(), dbgProps);

                // set a unique document osn for this save process
                oxDocument.setUniqueDocumentId(osn);
                docOSN = osn;

                errorCode = oxDocument.getLastError();
                if (errorCode.isNoError()) {
                    try {
                        consistent = oxDocument.isConsistWithVersionAndOSN(version, osn);
                    }
                    catch (IllegalStateException e) {
                        // treated as an inconsistent document below
                    } finally {
                        // An inconsistent file is fatal only when the editor is leaving. Then the
                        // queue goes to a restore copy if restore is on; otherwise the save goes
                        // ahead.
                        if (!consistent && editorLeaves) {
                            if (m_restoreDocEnabled) {
                                // the current OXDocument instance is inconsistent, try to save the
                                // message chunk list at a restore destination
                                errorCode = tryToRestoreDocument(session, userData, getLastKnownMetaData().getFileName(), currentMessages, ErrorCode.SAVEDOCUMENT_FILE_HAS_CHANGED_ERROR);
                                // The outer finally releases the slot here, because errorCode now
                                // holds the restore's error.
                                return errorCode;
                            }

                            // errorCode still holds no error on this path, so the outer finally
                            // skips the release and the slot is released here.
                            decSaveInProgress();
                            return ErrorCode.SAVEDOCUMENT_FILE_HAS_CHANGED_ERROR;
                        }
                    }

                    saveResult = oxDocument.save(ImExportHelper.getExporter(getServices(), m_fileHelper), m_resourceManager, currentMessages, !createVersion, finalSave, m_encryptDocument, canBeDirty);
                    LOG.debug("RT connection: Flush document with unique doc-id: " + osn);

                    if (saveResult.errorCode.getErrorClass() == ErrorCode.ERRORCLASS_FATAL_ERROR) {
                        throw new OXDocumentException("Fatal error detected while saving document", saveResult.errorCode);
                    }

                    errorCode = saveResult.errorCode;
                }
                else {
                    // An unreadable document is an error unless the editor is leaving with restore
                    // on. In that case the queue is saved as a restore copy.
                    if (!editorLeaves || !m_restoreDocEnabled) {
                        throw new OXDocumentException("Error reading document stream via OXDocuments", errorCode);
                    }

                    // the document cannot be read, try to save the message chunk list at a restore destination
                    errorCode = tryToRestoreDocument(session, userData, getLastKnownMetaData().getFileName(), currentMessages, errorCode);
                }
            }
            catch (OXDocumentException e) {
                LOG.error("RT connection: Exception caught while trying to flush document", e);
                errorCode = e.getErrorcode();

                // Fatal errors clear the whole queue, so the unsavable operations are not retried
                // on every later save.
                if (errorCode.getErrorClass() == ErrorCode.ERRORCLASS_FATAL_ERROR) {
                    // we need to remove all operations from the message chunk list
                    syncClearMessageChunkList();
                }
            }
            catch(Exception e) {
                LOG.error("RT connection: Exception caught while trying to flush document", e);
                // simply set error class to non recoverable for all unspecified error codes
                errorCode = ErrorCode.setErrorClass(ErrorCode.SAVEDOCUMENT_FAILED_ERROR, ErrorCode.ERRORCLASS_FATAL_ERROR);
                // we need to remove all operations from the message chunk list
                syncClearMessageChunkList();
            }
            finally {
                // On any error the slot is released once here and the method returns without
                // trimming the queue.
                if (errorCode.isError()) {
                    decSaveInProgress();

                    if (sendHangupOnError) {
                        final ID editorID = new ID(userData.getUserRTId());

                        // A leaving editor gets no hang-up with rejected operations. Error info is
                        // still sent.
                        if (!editorLeaves) {
                            try {
                                // sending back all pending operations as rejected operations
                                JSONObject rejectedOps = new JSONObject();
                                JSONArray operations = new JSONArray();

                                for (MessageChunk chunk : currentMessages) {
                                    OperationHelper.appendOperationsFromMessageChunk(operations, chunk);
                                }

                                rejectedOps.put("operations", operations);
                                sendHangUp(editorID, clone, errorCode, getRestoreData(), rejectedOps, Connection.HangUpReceiver.HANGUP_ID, null);
                            } catch(Exception e) {
                                LOG.error("RT connection: Exception caught while trying to send the rejected operations to the editor", e);
                            }
                        }
                        impl_sendFlushInfoOnError(errorCode, editorID, false);
                    }
                    return errorCode;
                }
            }

            // update the message chunk list and the document state only if the instance was not disposed
            if (!(isDisposed())) {
                try {
                    int messageChunkListSize = 0;
                    JSONObject outputOperation = null;

                    if (createVersion) {
                        setCreateVersion(false);
                    }

                    //synchronize on sync objects
                    synchronized(getSyncAccess()) {
                        // get old size of list for later debug output
                        currSize = m_messageChunkList.size();

                        // prepare sync info
                        m_syncStatus.updateSyncInfo((saveResult != null) ? saveResult.version : null, osn);

                        // remove all successfully saved chunks from the internal list
                        final int index =  currentMessages.size() - 1;

                        if (index == (m_messageChunkList.size() - 1)) {
                            m_messageChunkList.clear();
                        }
                        else if ((index >= 0) && (index + 1) < m_messageChunkList.size()) {
                            // reset the existing messages with a cloned and updated list
                            final ArrayList<MessageChunk> copy = getMessageChunkClone();
                            final List<MessageChunk> newPart = copy.subList(index + 1, m_messageChunkList.size());
                            m_messageChunkList.clear();
                            m_messageChunkList.addAll(newPart);
                        }

                        if (LOG.isDebugEnabled()) {
                            messageChunkListSize = m_messageChunkList.size();
                            outputOperation = OperationHelper.debugGetFirstOperationFromMessageChunkList(m_messageChunkList);
                        }

                        // monitoring: remember last save time
                        setLastSaveTime();

                        // and now set the new version, docOSN and version
                        synchronized(m_connectionStatus) {
                            // The current OSN is read only for the log. The status keeps its own
                            // OSN, while the document OSN becomes the one that was saved.
                            osn = m_connectionStatus.getOperationStateNumber();
                            m_connectionStatus.setDocumentOSN(docOSN);
                            m_connectionStatus.setVersion(saveResult.version);
                        }
                    }

                    LOG.debug("RT connection: Flushing operations completed.");
                    LOG.debug("RT connection: Flushing operations, new document osn = " + docOSN + ", new document version = " + saveResult.version);
                    LOG.debug("RT connection: Flushing operations, current server osn = " + String.valueOf(osn));
                    LOG.debug("RT connection: Flushing operations (after save): Before adjustment, message chunk list size = " + currSize);
                    LOG.debug("RT connection: Flushing operations (after save): After adjustment, message chunk list size = " + messageChunkListSize);
                    LOG.debug("RT connection: Flushing operation (after save): First operation in messsage chunk list = " + OperationHelper.operationToString(outputOperation));

                    // send document close event for analysis and monitoring
                    DocumentEventHelper.addSaveEvent(m_fileHelper, SaveType.CLOSE);
                }
                catch (Throwable e) {
                    // Fatal throwables are passed on by handleThrowable; others turn the save into
                    // a fatal failure.
                    ExceptionUtils.handleThrowable(e);

                    LOG.error("RT connection: flushDocument caught exception while cleaning up - state could be inconsistent!", e);
                    errorCode = ErrorCode.setErrorClass(ErrorCode.SAVEDOCUMENT_FAILED_ERROR, ErrorCode.ERRORCLASS_FATAL_ERROR);
                }
                finally {
                    decSaveInProgress();

                    final long flushDocumentTime =  System.currentTimeMillis() - startTime;
                    LOG.trace("RT connection: TIME to flushDocument: "  + flushDocumentTime + "ms");
                }
            }
        }
        else {
            LOG.error("RT connection: flushDocument called without session - saving is not possible");
        }

        return errorCode;
    }

    /**
     * Saves the queued operations with the backup document as a restore copy next to the original.
     * It always returns the original error, and keeps the restore result only when the copy was
     * written fully or partially.
     */
    private ErrorCode tryToRestoreDocument(Session session, UserData userData, final String initialFilename, List<MessageChunk> currentMessages, ErrorCode origErrorCode) {
        // sending the pending operations to a restore destination
        JSONArray operations = new JSONArray();

        for (MessageChunk chunk : currentMessages) {
            OperationHelper.appendOperationsFromMessageChunk(operations, chunk);
        }

        // do not save important state information if the restore of the document failed completely
        RestoreDocument restoreDocument = new RestoreDocument(getServices());
        RestoreData result = restoreDocument.saveAsWithBackupDocumentAndOperations(session, userData.getFileId(), restoreID.toString(), userData.getFolderId(), initialFilename, operations);

        if ((null != result) && (result.getErrorCode().isNoError() || result.getErrorCode().getCode() == ErrorCode.BACKUPDOCUMENT_RESTORE_DOCUMENT_PARTIAL_WRITTEN.getCode())) {
            synchronized(getSyncAccess()) {
                restoredData = result;
            }
        }
        return origErrorCode;
    }

    //----------------------------------------------------
    // management of the edit rights timers
    //---------------------------------------------------
    protected void startAliveTimeoutTimer(Session session, ID id) {
        TimerService timerService = ServiceLookupRegistry.get().getService(TimerService.class);
        if (timerService != null && m_nMaxTimeForNonRespondingEditClient > 0) {
            m_aliveTimeoutRunnable = new AliveTimeoutRunnable(this, session, id, m_nMaxTimeForNonRespondingEditClient);
            m_aliveTimeoutTimer = timerService.scheduleAtFixedRate(m_aliveTimeoutRunnable, m_nAliveCheckTime, m_nAliveCheckTime );
        }
    }

    protected void cancelAliveTimeoutTimer() {
        // Also drops the runnable, so needMoreTime has nothing to reset afterwards.
        if (m_aliveTimeoutTimer != null) {
            m_aliveTimeoutTimer.cancel();
            m_aliveTimeoutTimer = null;
            m_aliveTimeoutRunnable = null;
        }
    }

    /**
     * One-shot after the last-actions timeout, which is 60000 ms with the default configuration.
     */
    protected void startPrepareLosingEditRightsTimer(Session session, ID id) {
        TimerService timerService = ServiceLookupRegistry.get().getService(TimerService.class);
        if (timerService != null && m_nMaxTimeForSendingLastActions > 0) {
            m_prepareLosingEditRightsTimer = timerService.schedule(new PrepareLosingEditRightsTimeoutRunnable(this, session, id), m_nMaxTimeForSendingLastActions);
        }
    }

    protected void cancelPrepareLosingEditRightsTimer() {
        if (m_prepareLosingEditRightsTimer != null) {
            m_prepareLosingEditRightsTimer.cancel();
            m_prepareLosingEditRightsTimer = null;
        }
    }

    /**
     * Fixed ten-second safety net that completes the switch for the new editor if the flush in
     * canLoseEditRights does not return in time.
     */
    protected void startCompleteEditRightsTimer(Session session, ID newEditorId) {
        TimerService timerService = ServiceLookupRegistry.get().getService(TimerService.class);
        if (timerService != null) {
            m_completeEditRightsRunnable = new CompleteEditRightsTimeoutRunnable(this, newEditorId);
            m_completeSwitchingEditRightsTimer = timerService.schedule(m_completeEditRightsRunnable, 10000);
        }
    }

    protected void cancelCompleteEditRightsTimer() {
        // The runnable is marked complete before the timer is cancelled, so a run that is already
        // starting leaves the switch alone.
        if (m_completeEditRightsRunnable != null) {
            m_completeEditRightsRunnable.setToComplete();
        }

        if (m_completeSwitchingEditRightsTimer != null) {
            m_completeSwitchingEditRightsTimer.cancel();
            m_completeSwitchingEditRightsTimer = null;
            m_completeEditRightsRunnable = null;
        }
    }

    /**
     * Adds the file with the current time as its access time and keeps its last-modified date.
     */
    protected void impl_addToRecentFileList(DocumentMetaData docMetaData, ServerSession session) {
        final RecentFileListManager recentFileListManager = new RecentFileListManager(getServices(), session);
        final JSONObject addToFile = DocumentMetaData.createJSONObject(docMetaData, new Date());
        RecentFileListHelper.addToRecentFileList(recentFileListManager, getAppType(), addToFile, docMetaData.getLastModified());
    }

    /**
     * Reads the last known metadata under getSyncAccess, then asks whether a backup file may be
     * created or written in the folder.
     */
    protected boolean canCreateOrWriteBackupFile(final Session session, final String folderId, boolean encrypted) {
        DocumentMetaData metaData = null;

        synchronized(getSyncAccess()) {
            metaData = getLastKnownMetaData();
        }
        return BackupFileHelper.canCreateOrWriteBackupFile(getServices(), session, getStorageHelper(), folderId, metaData, encrypted);
    }

    /**
     * Checks if the editor in the connection status equals the supplied ID.
     */
    protected boolean isValidMemberAndEditor(final ID id) {
        // A null ID, or no current editor, gives false.
        boolean result = false;

        if (null != id) {
            final String editRightsID = getConnectionStatusClone().getCurrentEditingUserId();
            final ID editorId = ConnectionStatus.isNotEmptyUser(editRightsID) ? new ID(editRightsID) : null;

            result = ((null != editorId) && editorId.equals(id));
        }

        return result;
    }

    @Override
    public long getPendingOperationsCount() {
        long num = 0;

        //synchronize on sync objects
        synchronized(getSyncAccess()) {
            if (null != m_messageChunkList) {
                num = m_messageChunkList.size();
            }
        }

        return num;
    }

    private void syncClearMessageChunkList() {
        synchronized(getSyncAccess()) {
            if (null != m_messageChunkList) {
                m_messageChunkList.clear();
            }
        }
    }

    /**
     * Reads without a lock, so callers hold getSyncAccess as impl_createWelcomeMessage does.
     */
    protected int getMessageQueueCount() {
        return (null != m_messageChunkList) ? m_messageChunkList.size() : 0;
    }

    /**
     * Returns false after onDispose has dropped the queue, so the caller can tell the chunk was
     * not kept.
     */
    protected boolean addMessageChunkToQueue(final MessageChunk messageChunk) {
        if (null != m_messageChunkList) {
            m_messageChunkList.add(messageChunk);
            return true;
        }

        return false;
    }

    protected boolean hasPendingOperations() {
        return (null != m_messageChunkList) ? (m_messageChunkList.size() > 0) : false;
    }

    /**
     * Synchronized on this instance, like getCreateVersion. It returns the previous value.
     */
    private synchronized boolean setCreateVersion(final boolean newValue) {
        final boolean oldValue = m_createVersion;
        m_createVersion = newValue;
        return oldValue;
    }

    /**
     * Any failure is passed to handleThrowable, so the properties may stay partly set.
     */
    protected void setupSaveDebugProperties(final SaveDebugProperties props, final Session session) {
        try {
            final UserConfigurationHelper userConfHelper = new UserConfigurationHelper(getServices(), session, "io.ox/office", UserConfigurationHelper.Mode.WRITE_BACK);
            props.setProperty("debugSlowSave", m_slowSave);
            props.setProperty("debugSlowSaveTime", m_slowSaveTime);
            props.setProperty("debugSlowSaveUser", userConfHelper.getBoolean("module/debugslowsaveuser", false));
        }
        catch(Throwable e) {
            ExceptionUtils.handleThrowable(e);
        }
    }

    /**
     * ArrayList.clone copies the list only: the MessageChunk objects are shared with the live
     * queue. It returns null after dispose.
     */
    public ArrayList<MessageChunk> getMessageChunkClone() {
        return (null != m_messageChunkList) ? (ArrayList<MessageChunk>) m_messageChunkList.clone() : null;
    }

    //----------------------------------------------------
    // Getter
    //----------------------------------------------------

    protected final String getResourceID() {
        return m_resourceID;
    }

    protected final DocRestoreID getRestoreID() {
        return restoreID;
    }

    protected final RestoreData getRestoreData() {
        return restoredData;
    }

    public synchronized boolean getCreateVersion() {
        return m_createVersion;
    }

    protected DocFileHelper getFileHelper() {
        return m_fileHelper;
    }

    public ResourceManager getResourceManager() {
        return m_resourceManager;
    }

    public StorageHelper getStorageHelper() {
        return m_storageHelper;
    }

    public ConnectionStatus getConnectionStatus() {
        return m_connectionStatus;
    }

    public DocumentMetaData getLastKnownMetaData() {
        return m_lastKnownMetaData;
    }

    protected void setLastKnownMetaData(final DocumentMetaData metaData) {
        m_lastKnownMetaData = metaData;
    }

    public boolean isNewDocLoaded() {
        return m_newDocLoaded;
    }

    public boolean isDebugOperations() {
        return m_debugOperations;
    }

    /**
     * Built fresh on each call from the connection's context and resource.
     */
    public final DocResourceID getDocResourceID() {
        return DocResourceID.createDocResourceID(getId().getContext(), getId().getResource());
    }

    public ApplicationType getAppType() {
        return m_appType;
    }

    public boolean isModified() {
        return m_modified.get();
    }

    public void setModified() {
        m_modified.set(true);
    }

    private final DocumentBackupController getBackupController() {
        return backupController;
    }
}
