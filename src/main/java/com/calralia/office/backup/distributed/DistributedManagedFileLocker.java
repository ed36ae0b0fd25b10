/*
 * Keeps one process-wide instance whose timer periodically checks that the managed files of
 * registered collections still exist. init installs a new instance only if none is installed, get
 * returns it and destroy detaches and stops it. Each timer run snapshots the live weakly held
 * collections, checks every stream of their cloned stream-ID sets with the collection's touch,
 * calls touch with the run's start time on fully successful sets, has DocumentBackupManager remove
 * documents whose streams fail, and returns the sets through updateStates.
 */
package com.calralia.office.backup.distributed;

import com.calralia.exception.ExceptionUtils;
import com.calralia.log.Log;
import com.calralia.office.backup.manager.impl.DocumentBackupManager;
import com.calralia.office.tools.directory.IStreamIDCollection;
import com.calralia.server.ServiceLookup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

public class DistributedManagedFileLocker {
	private static final org.apache.commons.logging.Log LOG = com.calralia.log.Log.loggerFor(DistributedManagedFileLocker.class);

    /**
     * Milliseconds, used both as first delay and as interval: the first check runs 90 seconds
     * after creation, then every 90 seconds.
     */
    static final long TOUCH_MANAGEDFILE_TIMER_PERIOD = 90000;

	private final static AtomicReference<DistributedManagedFileLocker> REF = new AtomicReference<DistributedManagedFileLocker>();

	private Timer timer = null;
	/**
	 * Keyed by each collection's getUniqueID; weak references do not keep a collection alive, and
	 * a collected one is skipped by the task while its entry stays.
	 */
	private final Map<String, WeakReference<IDistributedManageFileCollection>> lockCollections = new HashMap<String, WeakReference<IDistributedManageFileCollection>>();
	private TimerTask timerTask = null;


	@SuppressWarnings("hiding")
    private DistributedManagedFileLocker(ServiceLookup servicesDEPRECATED) {
		// A Timer's thread starts on construction and is not a daemon, so it lives until dispose
		// cancels it.
		timer = new Timer("com.calralia.office.backup.DistributedManagedFileLocker");

		timerTask = new TimerTask() {
		    @Override
			public void run() {

		        try {


		            // we need to clone the lock collections in order to avoid synchronization problems
		            // during the touch process
		            List<IDistributedManageFileCollection> collections = new ArrayList<>();
		            synchronized(lockCollections) {
    		            for (WeakReference<IDistributedManageFileCollection> weak: lockCollections.values()) {
    		                IDistributedManageFileCollection collection = weak.get();
    		                if(null != collection) {
    		                    collections.add(collection);
    		                }
    		            }
		            }

		            for (IDistributedManageFileCollection aCollection: collections) {
		                // get the collection of stream-id-ranges (stream-id ranges within one document)
		                Set<IStreamIDCollection> streamIDCollections = aCollection.getStreamIDCollectionCollection();
		                if(null == streamIDCollections) continue;

		                Iterator<IStreamIDCollection> streamIDCollectionIter = streamIDCollections.iterator();
		                while(streamIDCollectionIter.hasNext()) {
		                    IStreamIDCollection streamIDCollection = streamIDCollectionIter.next();
		                    // Taken before touching, so a successful set gets the time its check
		                    // began.
		                    long timeStamp = new Date().getTime();
		                    Set<String> streamIDs = streamIDCollection.getStreamIDs();
	                        Set<String> touchFailedStreamIDs = new HashSet<>();

		                    // A null stream-ID set leaves this true, so that set is treated like a
		                    // fully successful one.
		                    boolean successfullyTouched = true;
		                    // touch the given stream-id or doc-id (e.g touch file resource at document storage via ManagedFileManagement)
		                    if(null != streamIDs) {
    		                    Iterator<String> streamsIDsIter = streamIDs.iterator();
    		                    while(streamsIDsIter.hasNext()) {
    		                        String streamID = streamsIDsIter.next();
    		                        boolean touchSuccessful = aCollection.touch(streamIDCollection.getUniqueCollectionID(), streamID);
    		                        // The AND keeps touching the remaining streams after a
    		                        // failure, so every failed ID is collected for the warning.
    		                        successfullyTouched &= touchSuccessful;
    		                        if(!touchSuccessful) {
    		                            touchFailedStreamIDs.add(streamID);
    		                        }
    		                    }
		                    }

		                    if(successfullyTouched) {
		                        // store the last time-stamp for every touched document
		                        streamIDCollection.touch(timeStamp);
		                    } else {

		                        DocumentBackupManager aDocManager = DocumentBackupManager.get();
		                        // When the backup manager exists but no longer knows the document,
		                        // it is removed without a warning; otherwise a warning is logged
		                        // first, and removal happens only if a manager is available.
		                        if( aDocManager != null && !aDocManager.knowsDocument(streamIDCollection.getUniqueCollectionID())) {
		                            // the backup manager doesn't know the document anymore, so just remove it here too
		                            aDocManager.removeDocument(streamIDCollection.getUniqueCollectionID());
		                        } else {
    		                        // remove the document together with the files if the touching process fails
    		                        // e.g. file resource has been removed from the document storage via ManagedFileManagement
    		                        String failedStreamIDs = "unknown";
                                    if(!touchFailedStreamIDs.isEmpty()) {
                                        StringBuffer failedStreamsStrBuffer = new StringBuffer(256);
                                        int count = 0;
                                        for(String s: touchFailedStreamIDs) {
                                            // Joins the failed IDs with commas, e.g. IDs a and b
                                            // give a, b; the order follows the HashSet.
                                            if(count >= 1) failedStreamsStrBuffer.append(", ");
                                            failedStreamsStrBuffer.append(s);
                                            count++;
                                        }

                                        failedStreamIDs = failedStreamsStrBuffer.toString();
                                    }

    		                        LOG.warn("RT connection: Touching distributed managed file(s) failed -"
    		                            + " remove restore entry for: " + streamIDCollection.getUniqueCollectionID()
    		                            + ", last successful touch was: " + streamIDCollection.getTimeStamp()
                                        + ", failed stream(s): " + failedStreamIDs );
    		                        if(aDocManager != null)aDocManager.removeDocument(streamIDCollection.getUniqueCollectionID());
		                        }
		                    }
		                }

		                // Called with the whole set, including failed entries whose touch was not
		                // called in this run.
		                aCollection.updateStates(streamIDCollections);
		            }
		        } catch (Throwable e) {
		            ExceptionUtils.handleThrowable(e);
		            LOG.warn("RT connection: Exception caught while trying to touch active document resources", e);
		        }
			}
		};
		timer.schedule(timerTask, TOUCH_MANAGEDFILE_TIMER_PERIOD, TOUCH_MANAGEDFILE_TIMER_PERIOD );
	}

	/**
	 * Cancel stops future runs and purge drops cancelled tasks; a second call finds timer null and
	 * only clears the map again.
	 */
	private void dispose() {
		Timer aTimer = timer;
		if(aTimer != null) {
			aTimer.cancel();
			aTimer.purge();
			timer = null;
		}
		synchronized(lockCollections) {
		    lockCollections.clear();
		}
	}

	public static void init(ServiceLookup serviceLookupDEPRECATED) {
	    final DistributedManagedFileLocker locker = new DistributedManagedFileLocker(null);
	    // If an instance is already installed, the new one is disposed at once, so its timer does
	    // not keep running alongside the installed one.
	    if (!REF.compareAndSet(null, locker)) {
	    	locker.dispose();
	    }
    }

	public static void destroy() {
	    // Atomically detaches the instance, so concurrent destroy calls dispose it at most once.
	    DistributedManagedFileLocker locker = REF.getAndSet(null);
	    if(null != locker) {
	    	locker.dispose();
	    }
    }

    public final static DistributedManagedFileLocker get() {
		return REF.get();
	}

    public void addCollectionToLock(IDistributedManageFileCollection collection) {
        synchronized(lockCollections) {
            if(null != collection) {
                String uniqueID = collection.getUniqueID();
                // Registering another collection with the same unique ID replaces the earlier
                // entry; null is ignored.
                lockCollections.put(uniqueID, new WeakReference<IDistributedManageFileCollection>(collection));
            }
        }
    }

    public void removeCollectionToLock(IDistributedManageFileCollection collection) {
        synchronized(lockCollections) {
            if(null != collection) {
                String uniqueID = collection.getUniqueID();
                // Removal is by unique ID, so it drops whatever collection is currently registered
                // under that ID.
                lockCollections.remove(uniqueID);
            }
        }
    }
}
