/*
 * Keeps one clipboard for each user session in a static map; a clipboard is created on first
 * request and is not removed here. Each clipboard maps clipboard handles to copy events. forUser
 * locks on the class and the data methods lock on the instance, so the two maps use separate
 * locks.
 */
package com.calralia.office.calcengine.client;

import java.util.HashMap;
import java.util.Map;

// =============================================================================
/**
 * The clipboard of one user session: copy events by their clipboard handle.
 */
public class CalcEngineClipBoard {

    //--------------------------------------------------------------------------
    private CalcEngineClipBoard() {
    }

    //--------------------------------------------------------------------------
    public static synchronized CalcEngineClipBoard forUser(String sUserSession) {
        // The same session string always returns the same clipboard object.
        return m_gClipBoards.computeIfAbsent(sUserSession, s -> new CalcEngineClipBoard());
    }

    //--------------------------------------------------------------------------
    /**
     * Keeps a copy of the event: the caller clears its own one afterwards.
     */
    public synchronized void setData(String sClipboardHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        // The copy is made by a JSON round trip, which keeps only the five fields toJSON writes; a
        // second call with the same handle replaces the stored event.
        m_lData.put(sClipboardHandle, CalcEngineClipBoardEvent.fromJSON(CalcEngineClipBoardEvent.toJSON(aEvent)));
    }

    //--------------------------------------------------------------------------
    public synchronized CalcEngineClipBoardEvent getData(String sClipboardHandle) {
        // Null for a handle that was never set.
        return m_lData.get(sClipboardHandle);
    }

    //--------------------------------------------------------------------------
    private static final Map<String, CalcEngineClipBoard> m_gClipBoards = new HashMap<>();

    //--------------------------------------------------------------------------
    private final Map<String, CalcEngineClipBoardEvent> m_lData = new HashMap<>();
}
