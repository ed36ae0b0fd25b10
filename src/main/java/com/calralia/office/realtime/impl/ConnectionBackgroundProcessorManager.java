package com.calralia.office.realtime.impl;

import com.calralia.log.LogFactory;
import com.calralia.office.tools.common.EasyStopWatch;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.server.ServiceLookup;
import com.calralia.timer.ScheduledTimerTask;
import com.calralia.timer.TimerService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;

/**
 * <div id='ConnectionBackgroundProcessorManager'>
 *
 *      <div id='background_processor_description'>
 *          <ul>
 *              <li> Create/destroy timer </li>
 *              <li> Poll trough documents - use callback for this</li>
 *          </ul>
 *      </div>
 *      <div id='background_processor_collaboration'>
 *          <usecase> CONNECTION HANDLING CALLBACKS </usecase>
 *          ConnectionHandlingCallback              ConnectionBackgroundProcessorManager        ConnectionPool
 *                          <>-->   <<annotation>> IConnectionHandler     <>----------------------> IConnectionPool
 *                          |                       processCollection()                                 getConnections()
 *                          |_________________________|
 *
 *      </div>
 *      <div id='background_processor_detail'>
 *      </div>
 * </div>
 *
 */
public class ConnectionBackgroundProcessorManager implements IConnectionHandler {

    private final static Log LOG = LogFactory.getLog(ConnectionBackgroundProcessorManager.class);

    /**
     * Default value (ms) for the timer task polling trough the collection of documents.
     */
    final static private int MIN_PERIODIC_TIMERVALUE = 1000 * 60;

    /**
     * Default value (ms) how long to run until we have to skip the next activation of this task
     * so that the system has a chance to catch up
     */
    final static private int TIME_TO_SKIP_NEXT_ACTIVATION = (int)(MIN_PERIODIC_TIMERVALUE * 0.75);

    private final TimerService m_enumTimerService;
    private final ArrayList<IConnectionPool> m_pools = new ArrayList<IConnectionPool>();
    private ScheduledTimerTask m_enumTimerTask = null;
    private IConnectionProcessor m_processor = null;
    private final StopWatch m_stopWatch = new StopWatch();
    /**
     * Number of upcoming timer activations that processCollection returns from at once. It is set
     * in the finally block after a long run and counted down by one per skipped activation.
     */
    private int m_skipNextActivations = 0;


    /**
     * Holds the handler only weakly, so the scheduled task does not keep the manager reachable.
     * Once the manager is collected, run does nothing.
     */
    private static class ProcessingRunnable implements Runnable {

        private final WeakReference<IConnectionHandler> m_handler;

        public ProcessingRunnable(IConnectionHandler handler) {
            m_handler = new WeakReference<IConnectionHandler>(handler);
        }

        @Override
        public void run() {
            IConnectionHandler handler = m_handler.get();
            if(null != handler) {
                handler.processCollection();
            }
        }
    };

    /**
     *
     * Creates the manager
     *
     * @param services Not used; the timer service is retrieved from the service lookup registry.
     *
     */
    public ConnectionBackgroundProcessorManager(ServiceLookup services) {
        // The services argument is ignored. If the registry yields no timer service, start
        // schedules nothing and no background processing takes place.
        m_enumTimerService = ServiceLookupRegistry.get().getService(TimerService.class);
    }

    /**
     * Adds a pool to the connection pool list
     *
     * @param pool The connection pool.
     */
    public synchronized void addConnectionPool(IConnectionPool pool) {
        // Null pools are ignored, so iteration never meets a null entry.
        if (null != pool) {
            m_pools.add(pool);
        }
    }

    /**
     * @param pool Removes the pool from the connection pool list.
     */
    public synchronized void removeConnectionPool(IConnectionPool pool) {
        // Removes the first equal entry only; an unknown pool is a no-op.
        m_pools.remove(pool);
    }

    /**
     * Registers the Callback which will be used to evaluate the ConnectionSessions thru the timer callback
     *
     * @param processor The connection processor, which is registered to.
     */
    public synchronized void registerProcessor(IConnectionProcessor processor) {
        m_processor = processor;
    }

    /**
     * Removes the registered callback from the notifier
     */
    public synchronized void unregisterProcessor() {
        m_processor = null;
    }

    @Override
    public void start() {
        if(null != m_enumTimerService) {
            // StopWatch is the clock used to measure each run. A stopped StopWatch must be reset
            // before it starts again.
            m_stopWatch.reset();
            m_stopWatch.start();
            // The first run comes one period (60000 ms) after start, then one run every 60000 ms.
            m_enumTimerTask = m_enumTimerService.scheduleAtFixedRate(new ProcessingRunnable(this), MIN_PERIODIC_TIMERVALUE, MIN_PERIODIC_TIMERVALUE);
        } else {
            m_enumTimerTask = null;
        }
    }

    @Override
    public void stop() {
        if(null != m_enumTimerTask) {
            m_stopWatch.stop();
            m_enumTimerTask.cancel();
            m_enumTimerTask = null;
        }
    }

    @Override
    public void processCollection() {
        // stored in local variable to prevent callback is set to null inside loop for iteration ((while(i.hasNext()))
        IConnectionProcessor processor = m_processor;
        long start = m_stopWatch.getTime();
        // A skipped activation returns before the try, so the finally block does not recompute the
        // skip count.
        if(m_skipNextActivations > 0) {
            m_skipNextActivations--;
            LOG.debug("RT connection: FSS Pool skip activation - last run needed too much time.");
            return;
        }
        try {
            if(null != processor) {
                EasyStopWatch stopWatch = new EasyStopWatch();
                // a copy, as pools may be added or removed meanwhile
                final List<IConnectionPool> pools;
                synchronized(this) {
                    pools = new ArrayList<IConnectionPool>(m_pools);
                }
                for(Iterator<IConnectionPool> poolIter = pools.iterator(); poolIter.hasNext(); ) {
                    final IConnectionPool pool = poolIter.next();
                    boolean contEnumeration = true;
                    List<WeakReference<Connection>> connections = pool.getConnections();
                    LOG.debug("RT connection: FSS Pool for [" + pool.getName() + "] contains " + connections.size() + " document(s).");
                    connections = processor.getConnectionsToBeProcessed(connections);
                    Iterator<WeakReference<Connection>> iter = connections.iterator();
                    // Pools with nothing to process get no processStart/processEnd pair and no
                    // reset of processed flags.
                    if(iter.hasNext()) {
                        int numOfDocumentsSaved = 0;
                        stopWatch.start();
                        processor.processStart(pool.getName());
                        while(iter.hasNext() && contEnumeration) {
                            Connection connection = iter.next().get();
                            // Collected connections and those already handled in the current pass
                            // are passed over. The processed flag spreads one full pass over
                            // several activations.
                            if(null != connection && !connection.isProcessed()) {
                                contEnumeration = processor.process(connection, 30000);
                                // When process returns false, enumeration of this pool stops and
                                // the connection stays unprocessed, so a later run picks it up
                                // again.
                                if(contEnumeration) {
                                    connection.setProcessedState(true);
                                    numOfDocumentsSaved++;
                                }
                            }
                        }
                        processor.processEnd();
                        long elapsedTime = stopWatch.stop();
                        // Math.max guards against division by zero when nothing was saved. For
                        // example, 9000 ms over 3 documents gives 3000 ms per document.
                        long timePerDoc = elapsedTime / Math.max(numOfDocumentsSaved, 1);
                        LOG.debug("RT connection: FSS Pool [" + pool.getName() + "] contains " + connections.size() + " document(s) to be saved - " + numOfDocumentsSaved + " document(s) were saved in " + elapsedTime + "ms, time per document = " + timePerDoc + "ms");
                        // Only an exhausted iterator clears the flags. The clear covers the pool's
                        // full, unfiltered connection list, so the next pass starts from scratch.
                        if(!iter.hasNext()) {
                            // if all has been processed, reset it...
                            connections = pool.getConnections();
                            for(Iterator<WeakReference<Connection>> resetIter = connections.iterator(); resetIter.hasNext(); ) {
                                Connection connection = resetIter.next().get();
                                if(null != connection) {
                                    connection.setProcessedState(false);
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            // An exception ends processing of all remaining pools for this activation.
            LOG.error("RT connection: Exception caught while FSS processes connections", e);
        } finally {
            long end = m_stopWatch.getTime();
            long diff = Math.abs(end - start);
            if(diff >= TIME_TO_SKIP_NEXT_ACTIVATION) {
                // The division is on longs, so floor sees a whole number; the result is clamped to
                // 1..3. For example, diff 50000 ms gives 0, then 1 skip; 130000 ms gives 2; 400000
                // ms gives 6, capped to 3.
                m_skipNextActivations = (int)Math.max(1.0, Math.min(Math.floor(diff / MIN_PERIODIC_TIMERVALUE), 3.0));
                LOG.debug("RT connection: FSS Pool run needed much time. Skipping next " + m_skipNextActivations + " activation(s).");
            }
        }
    }

    @Override
    public void shutdown() {
        if(null != m_enumTimerService) {
            // Clear all tasks immediately
            m_enumTimerService.purge();
        }
        // Stopping after the purge cancels and drops this manager's own task.
        stop();
    }
}
