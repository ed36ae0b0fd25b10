/*
 * Passes created and disposed events of document processors to each registered
 * IDocNotificationHandler, synchronously on the caller's thread. Handlers are kept in a
 * copy-on-write set, so a registration during a notification does not disturb an iteration in
 * progress, and a handler added twice is called once. A handler that throws is logged, and the
 * remaining handlers are still called.
 */
package com.calralia.office.rt2.core.doc;

import com.calralia.exception.ExceptionUtils;
import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.office.tools.service.logging.SpecialLogService;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RegisteredService
@Service
public class RT2DocStateNotifier {

    /**
     * {@link Event}
     *
     * The internal implementation of an event to be sent to any listener.
     */
    private static class Event {

        final public String m_sEventName;
        final public RT2DocProcessor m_aDocProcInstance;

        public Event(String sEventName, RT2DocProcessor aDocProc) {
            m_sEventName = sEventName;
            m_aDocProcInstance = aDocProc;
        }
    };

    static public final String DOCSTATE_EVENT_CREATED = "created";
    static public final String DOCSTATE_EVENT_DISPOSED = "disposed";

    /**
     * Each iteration runs over a snapshot taken when its iterator is created.
     */
    private final CopyOnWriteArraySet<IDocNotificationHandler> handlers = new CopyOnWriteArraySet<>();

    private static final Logger log = LoggerFactory.getLogger(RT2DocStateNotifier.class);

    @Autowired
    private SpecialLogService specialLogService;

    public RT2DocStateNotifier() {
    }

    public void addDocNotificationHandler(IDocNotificationHandler handler) {
        handlers.add(handler);
    }

    /**
     * Reads the processor's UID for logging, so aDocProc and its UID must both be non-null.
     */
    public void notifyEvent(String sEventName, RT2DocProcessor aDocProc) {
        specialLogService.log(Level.DEBUG, log, aDocProc.getDocUID().getValue(), new Throwable(), "Received event {} for docUid {}", sEventName, aDocProc.getDocUID());
        Event aEvent = new Event(sEventName, aDocProc);
        notifyRegisteredHandlers(aEvent);
    }

    private void notifyRegisteredHandlers(Event aEvent) {

        if (aEvent != null) {
            if (handlers.isEmpty())
                return;

            boolean bCancelNotification = false;
            Iterator<IDocNotificationHandler> aIter = handlers.iterator();
            // An unknown event name is detected at the first handler and stops the loop, so no
            // handler is called for it.
            while (!bCancelNotification && aIter.hasNext()) {
                // Catching inside the loop keeps one failing handler from stopping the
                // notification of the others.
                try {
                    IDocNotificationHandler aHandler = aIter.next();
                    switch (aEvent.m_sEventName) {
                        case DOCSTATE_EVENT_CREATED:
                            aHandler.docProcessorCreated(aEvent.m_aDocProcInstance);
                            break;
                        case DOCSTATE_EVENT_DISPOSED:
                            aHandler.docProcessorDisposed(aEvent.m_aDocProcInstance);
                            break;
                        default:
                            log.warn("RT2DocNotifier detected a unknown notification: " + aEvent.m_sEventName + ". Event will be discarded!");
                            bCancelNotification = true;
                            break;
                    }

                } catch (Throwable t) {
                    ExceptionUtils.handleThrowable(t);
                    log.error("RT2DocStateNotifier: received exception while notification handler has been called!", t);
                }
            }
        }
    }
}
